/*
 * Runs the main screen of a video-link downloader. A pasted or clipboard link goes to
 * linkProcessor, and the resulting model arrives in onModelLoaded, where it is cached in
 * tikModelCache and handed to tikTokRequester. Progress and completion come back through listener
 * callbacks that update downloadStatus and the preview card. Stored preferences hold a download
 * counter, a rated flag and a diamond flag, and after each download the counter chooses between a
 * rate prompt and a rewarded unlock ad. Billing callbacks set the diamond flag, and bannerHidden
 * then keeps the banner hidden through later ad visibility changes.
 */
package com.tiktok.downloader.wall.picture.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.tiktok.downloader.wall.picture.R
import com.tiktok.downloader.wall.picture.ads.appopen.AdAppOpenApplication
import com.tiktok.downloader.wall.picture.base.BaseActivity
import com.tiktok.downloader.wall.picture.core.model.TikModelCache
import com.tiktok.downloader.wall.picture.core.model.TikTokModel
import com.tiktok.downloader.wall.picture.ui.download.DownloadActivity
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import unnamed.*
import java.io.File
import java.text.DecimalFormat

class MainActivity : BaseActivity<ActivityMainBinding>(), LinkListener,
    TikTokListener, DownloadListener, AdVisibilityListener,
    PermissionHelper.Listener, BillingManager.Listener {

    /**
     * These three dependencies receive this activity as a Koin parameter; the others are injected
     * without parameters.
     */
    private val linkProcessor: LinkProcessor by inject { parametersOf(this) }
    private val adManager: AdManager by inject()
    private val clipboardReader: ClipboardReader by inject()
    private val progressController: ProgressController by inject()
    private val rateHelper: RateHelper by inject()
    private val remoteConfig: RemoteConfig by inject()
    private val tikTokRequester: TikTokRequester by inject { parametersOf(this) }
    private val downloadStatus: DownloadStatus by inject()
    private val fileSaver: FileSaver by inject { parametersOf(this) }
    private val emptyState: EmptyState by inject()
    private val appOpenApplication: AdAppOpenApplication by inject()
    private val permissionHelper: PermissionHelper by inject()
    private val interstitialAd: InterstitialAdManager by inject()
    private val billingManager: BillingManager by inject()

    // true while the banner must stay hidden (premium bought or no ad loaded)
    private var bannerHidden = false

    override fun layoutId() = R.layout.activity_main

    override fun onStartup() {
        // Clears any lock left set, so the screen starts usable.
        LockController.setLocked(false)
        val downloadCount = Prefs.getInt(this, "key_count_downloader", 0)
        val alreadyRated = Prefs.getBoolean(this, "key_rate", false)
        // Both branches test the same thing, so the rate prompt appears on startup exactly when
        // the stored counter equals 1, whatever the rated flag holds.
        if (if (alreadyRated) downloadCount == 1 else downloadCount == 1) adManager.showRate()
        loadBannerAd()
    }

    /**
     * While the app-open ad is shown, the banner is made invisible so it can return later, unless
     * bannerHidden says it must stay hidden.
     */
    override fun onAppResume(manager: AppOpenManager) {
        if (!isAlive()) return
        viewBinding.frDownloadInstagram.invisible()
        if (bannerHidden) viewBinding.frameBannerAds.hide() else viewBinding.frameBannerAds.invisible()
        manager.showAdIfNeeded(this)
    }

    override fun onProductDetails(productId: String, productDetails: SkuDetails) {
        if (!isAlive()) return
        runOnUiThread { updatePriceLabels(productDetails) }
    }

    override fun onPurchaseComplete(productId: String, purchase: Purchase) {
        if (!isAlive()) return
        // The flag is stored before the UI update, so it persists even if the activity is gone
        // before the posted block runs.
        Prefs.put(this, "key_diamond", true)
        runOnUiThread { applyDiamondUnlock() }
    }

    override fun onBillingReady() {
        if (!isAlive()) return
        runOnUiThread { showDiamondLoading() }
    }

    override fun onPurchased(productId: String, purchase: Purchase) {
        if (!isAlive()) return
        Prefs.put(this, "key_diamond", true)
        runOnUiThread { applyDiamondUnlockOnUi() }
    }

    override fun onPurchaseError(message: String) {
        if (!isAlive()) return
        progressController.hide()
        emptyState.show()
    }

    override fun onDiscountUpdated(value: String) {
        if (!isAlive()) return
        // Prefixes the value with a single space.
        viewBinding.diamond.tvDiamondCount.setText(buildString {
            append(" ")
            append(value)
        })
    }

    override fun onLoading() {
        if (!isAlive()) return
        progressController.show()
    }

    override fun onModelLoaded(tikTokModel: TikTokModel) {
        if (!isAlive()) return
        progressController.hide()
        // A model without data, or with an empty video URL, shows the empty state and stops here,
        // so no detail request is made.
        val data = tikTokModel.data ?: run {
            emptyState.show()
            return
        }
        if (data.urlVideo.isEmpty()) {
            emptyState.show()
            return
        }

        val hasDiamond = Prefs.getBoolean(this, "key_diamond", false)
        val downloadCount = Prefs.getInt(this, "key_count_downloader", 0)
        val alreadyRated = Prefs.getBoolean(this, "key_rate", false)
        // Users with the diamond flag or an active premium never get this prompt; others get it
        // when the counter is 1.
        if (!hasDiamond && !Premium.isActive() && (if (alreadyRated) downloadCount == 1 else downloadCount == 1)) {
            adManager.showRate()
        }

        val cache = TikModelCache().apply {
            id = data.id
            displayUrl = data.origin_cover
            owner = data.author
            title = data.title.toString()
        }
        // Kept so onDownloadComplete can show and persist the preview of the item just fetched.
        tikModelCache = cache

        tikTokRequester.fetchDetails(data, cache.displayUrl.toString())
    }

    override fun onPermissionRequested() {
        if (!isAlive()) return
        // The storage permission request, code 1234, waits until the interstitial closes;
        // onRequestPermissionsResult forwards that code back to permissionHelper.
        interstitialAd.onClosed { permissionHelper.request(1234) }
        interstitialAd.show()
    }

    override fun onDownloadWaiting() {
        if (!isAlive()) return
        interstitialAd.hide()
    }

    override fun onDownloadRequested(url: String, name: String) {
        if (!isAlive()) return
        fileSaver.save(url = url, name = name)
    }

    override fun onInterstitialRequested() {
        if (!isAlive()) return
        // isAlive is checked again because the close callback may run after the activity is torn
        // down.
        interstitialAd.onClosed { if (isAlive()) permissionHelper.requestAccess(this) }
        interstitialAd.show()
    }

    /**
     * Written by onModelLoaded and showPreview, read by onDownloadComplete; null until a model or
     * a saved cache has been shown.
     */
    private var tikModelCache: TikModelCache? = null

    override fun onViewCreated() {
        bindUrlWatcher()
        bindClickListeners()
        // Restores the last saved preview, if any, before any new link is processed.
        showPreview(Prefs.getCache(this))
        permissionHelper.requestAccess(this)
        viewBinding.btDownloadInstagram.loadResource(R.drawable.app_ic_download_instagram_2)
    }

    override fun onProgressMessage(message: String) {
        if (!isAlive()) return
        downloadStatus.show()
        downloadStatus.update(message)
    }

    override fun onError(error: String) {
        if (!isAlive()) return
        Logger.e(MainActivity::class.java, error)
        downloadStatus.hide()
        emptyState.show()
    }

    override fun onDestroyed() {
        permissionHelper.release()
        appOpenApplication.release()
    }

    override fun onDownloadDone() {
        if (!isAlive()) return
        downloadStatus.show()
        downloadStatus.showDone()
    }

    override fun onDownloadComplete(path: File) {
        if (!isAlive()) return
        FileOpener.open(file = path, activity = this)
        downloadStatus.hide()
        showPreview(tikModelCache)
        // Persisting runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch { Prefs.saveCache(this@MainActivity, tikModelCache) }

        val alreadyRated = Prefs.getBoolean(this, "key_rate", false)
        val downloadCount = Prefs.getInt(this, "key_count_downloader", 0)
        // The counter cycles 0, 1, 2, 0. An old value of 0 stores 1, 1 stores 2, and 2 stores 0.
        val newCount = if (downloadCount == 2) 0 else downloadCount + 1
        Prefs.put(this, "key_count_downloader", newCount)

        // Uses the old counter value. For an unrated user, old values 0 and 2 show the rate prompt
        // and 1 falls through. A rated user always goes to the else branch.
        if (!alreadyRated && downloadCount % 2 == 0) {
            rateHelper.show()
        } else {
            // The unlock flow runs only when both ad checks report ready; otherwise the user just
            // sees a completion toast.
            if (adManager.isAdReady() && adManager.isInterstitialReady()) {
                runUnlockFlow()
            } else {
                Notifier.toast(this, R.string.txt_download_complete)
            }
        }
    }

    override fun onAdVisibilityShow() {
        if (!isAlive()) return
        viewBinding.frDownloadInstagram.invisible()
        if (bannerHidden) viewBinding.frameBannerAds.hide() else viewBinding.frameBannerAds.invisible()
    }

    override fun onAdVisibilityHide() {
        if (!isAlive()) return
        viewBinding.frDownloadInstagram.show()
        if (bannerHidden) viewBinding.frameBannerAds.hide() else viewBinding.frameBannerAds.show()
    }

    override fun onResume() {
        // The app-open ad and the purchase check run before super.onResume.
        appOpenApplication.showIfAvailable(this)
        billingHelper.checkPurchases()
        super.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val text = clipboardReader.read()
        // The clipboard is read on every focus change, but the link is filled in and processed
        // only when the window gained focus, the text matches the link check and permission is
        // granted.
        if (hasFocus && linkProcessor.isTikTokUrl(text) && permissionHelper.isGranted()) {
            viewBinding.edt.setText(text)
            linkProcessor.process(text)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissionHelper.onResult(requestCode)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Returns an anchored adaptive banner sized to the frame's width in dp.
     */
    private fun getAdaptiveBannerSize(): AdSize {
        val outMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, the metrics come from the activity's display; older versions
            // use the deprecated default display.
            display?.getRealMetrics(outMetrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(outMetrics)
        }
        val density = outMetrics.density
        var adWidthPixels = viewBinding.frameBannerAds.width.toFloat()
        // Before layout the frame width is 0, so the screen width is used instead. For example,
        // 1080 px at density 2.75 gives an ad width of 392 dp.
        if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadBannerAd() {
        val adView = AdView(this)
        viewBinding.frameBannerAds.removeAllViews()
        viewBinding.frameBannerAds.addView(adView)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = getAdaptiveBannerSize()
        adView.setVisibilityListener { visible ->
            bannerHidden = !visible
            if (isAlive() && !visible) viewBinding.frameBannerAds.hide()
        }
        val request = AdRequest.Builder().build()
        adView.loadAd(request)
    }

    /**
     * Shows the preview card for a cached item and hides it when the owner, id or display URL is
     * missing.
     */
    private fun showPreview(cache: TikModelCache?) {
        if (!isAlive()) return
        val owner = cache?.owner ?: run {
            viewBinding.crPreview.hide()
            return
        }

        if (cache.id.isEmpty() || cache.displayUrl.toString().isEmpty()) {
            viewBinding.crPreview.hide()
            return
        }

        viewBinding.crPreview.show()
        viewBinding.ivPreview.load(cache.displayUrl.toString())
        viewBinding.tvAuthor.text = buildString {
            append(owner.nickname)
        }
        viewBinding.tvTitle.text = cache.title.toString()
        // Keeps the shown cache as current, so a restored preview is what onDownloadComplete would
        // save again.
        tikModelCache = cache
    }

    private fun updatePriceLabels(productDetails: SkuDetails) {
        if (!isAlive()) return
        val priceFormat = DecimalFormat("#,###")
        val rawAdd = productDetails.priceAmountMicros
        // Price micros are divided as integers, so fractions are dropped; 25_990_000 micros gives
        // 25.
        val priceAdd = rawAdd / 1_000_000

        // With a comma grouping separator, 12345 formats as "12,345" and becomes "12.345".
        val priceAddString = priceFormat.format(priceAdd).replace(",", ".")
        viewBinding.diamond.tvPrice.setText(buildString {
            append(productDetails.priceCurrencyCode)
            append(" ")
            append(priceAddString)
        })

        // The struck-through price is the truncated price times 100 over 50, which is double it;
        // 25 becomes 50.
        val salePriceAdd = priceFormat.format(rawAdd / 1_000_000 * 100 / 50).replace(",", ".")
        viewBinding.diamond.tvSalePrice.setText(buildString {
            append(productDetails.priceCurrencyCode)
            append(" ")
            append(salePriceAdd)
        })

        viewBinding.diamond.tvSalePrice.paint.flags =
            viewBinding.diamond.tvSalePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    }

    private fun applyDiamondUnlock() {
        if (!isAlive()) return
        unlockDiamondUi()
        billingManager.refresh()
    }

    private fun applyDiamondUnlockOnUi() {
        if (!isAlive()) return
        unlockDiamondUi()
        billingManager.refresh()
    }

    private fun showDiamondLoading() {
        if (!isAlive()) return
        // Starts the billing connection with this activity as its listener, then hides the
        // progress bar.
        billingManager.connect(this, true, this)
        viewBinding.diamond.progressBar.hide()
    }

    /**
     * Sets bannerHidden so later visibility callbacks keep the banner hidden after the diamond
     * purchase.
     */
    override fun unlockDiamondUi() {
        adManager.preload()
        bannerHidden = true
        viewBinding.frameBannerAds.hide()
        viewBinding.diamond.crDiamond.hide()
    }

    private fun bindUrlWatcher() {
        // The start button is dimmed until the field holds non-blank text. The clear button is
        // visible only while text is present.
        viewBinding.btStartDownload.alpha = 0.5f
        viewBinding.edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, before: Int, c: Int) {}
            override fun afterTextChanged(text: Editable?) {
                val empty = text.toString().trim().isEmpty()
                if (empty) viewBinding.btCleanEdt.invisible() else viewBinding.btCleanEdt.show()
                viewBinding.btStartDownload.alpha = if (empty) 0.5f else 1f
            }
        })
    }

    private fun bindClickListeners() {
        viewBinding.btCleanEdt.onClick { viewBinding.edt.setText("") }
        viewBinding.btDownload.onClick { DownloadActivity.start(this) }
        viewBinding.crPreview.onClick { DownloadActivity.start(this) }
        viewBinding.btWatchNow.onClick { DownloadActivity.start(this) }
        viewBinding.btPaste.onClick {
            val pasted = clipboardReader.read()
            if (linkProcessor.isValid(pasted)) {
                viewBinding.edt.setText(pasted)
                linkProcessor.process(pasted)
            } else {
                Notifier.toast(this, R.string.txt_url_not_illegal)
                viewBinding.edt.setText("")
            }
        }
        viewBinding.btStartDownload.onClick {
            val url = viewBinding.edt.text.toString()
            // Only an empty field is rejected here; any other text goes to linkProcessor.
            if (url.isEmpty()) Notifier.toast(this, R.string.txt_url_not_illegal)
            else linkProcessor.process(url)
        }
        viewBinding.btTikTok.onClick {
            // If no launch intent is found or starting it fails, runCatching catches the failure
            // and a toast is shown instead.
            runCatching { startActivity(packageManager.getLaunchIntentForPackage("com.ss.android.ugc.trill")) }
                .onFailure { Notifier.toast(this, R.string.txt_not_tiktok) }
        }
        viewBinding.diamond.btBuy.onClick { billingHelper.buy(this, "diamond") }
        viewBinding.guide.btGuideVideoNow.onClick {
            val id = "4F4mHYkMl74"
            val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=$id"))
            // Tries the video app's URI scheme first and falls back to the web page. If neither
            // can start, the failure is swallowed.
            try { startActivity(appIntent) } catch (e: ActivityNotFoundException) {
                runCatching { startActivity(webIntent) }
            }
        }
        viewBinding.btDownloadInstagram.onClick {
            Analytics.logEvent("MainScr_BtDownloadInstagram_Click3")
            Notifier.openPackage(this, "saver.instagram.downloader.video.photo")
        }
    }

    /**
     * Locks the screen behind the lock overlay while the rewarded unlock ad runs.
     */
    private fun runUnlockFlow() {
        viewBinding.lock.show()
        LockController.setLocked(true)
        adManager.showUnlockAd(this, object : UnlockCallback {
            // Shared by onRewarded and onDismissed, so either outcome unlocks and opens
            // DownloadActivity.
            private fun finish() {
                if (!isAlive()) return
                LockController.setLocked(false)
                viewBinding.lock.hide()
                DownloadActivity.start(this@MainActivity)
            }
            override fun onRewarded(isTest: Boolean) { finish() }
            override fun onDismissed() { finish() }
            // Re-applies the lock while the ad loads, in case it was cleared in between.
            override fun onLoading() {
                if (!isAlive()) return
                viewBinding.lock.show()
                LockController.setLocked(true)
            }
        })
    }
}
