/*
 * Shared helpers behind the screens: view lookup by id, background work, link handling,
 * downloading, preferences, permissions, ads and billing. A link goes to LinkProcessor, which
 * fetches and parses the API's JSON off the main thread. TikTokRequester then asks for a download,
 * or for an interstitial when storage permission is missing, and FileSaver streams the file into
 * the app's Downloads folder while reporting percent progress. Background results come back on the
 * main thread through runInBackground or the shared main Handler. RateHelper, ProgressController
 * and InterstitialAdManager reach the screen through AdAppOpenApplication.activity, while Prefs,
 * LockController and Premium hold process-wide state.
 */
package unnamed

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.*
import android.content.*
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.*
import android.util.*
import android.view.View
import android.widget.*
import com.android.billingclient.api.*
import com.google.android.gms.ads.*
import com.google.gson.Gson
import com.tiktok.downloader.wall.picture.R
import com.tiktok.downloader.wall.picture.ads.appopen.AdAppOpenApplication
import com.tiktok.downloader.wall.picture.core.model.*
import kotlinx.coroutines.*
import java.io.File
import java.net.*
import kotlin.reflect.KProperty

// Each field is the view whose id is its name.
private operator fun <T : View> View.getValue(binding: Any, field: KProperty<*>): T =
    requireViewById<T>(resources.getIdentifier(field.name, "id", context.packageName))

/**
 * Fields are not cached: each read looks its name up as a view id and calls requireViewById. That
 * call throws when the window has no such view, so a property renamed without its id fails only
 * when first read.
 */
class ActivityMainBinding(root: View) {
    val edt: EditText by root
    val btCleanEdt: View by root
    val btPaste: View by root
    val btStartDownload: View by root
    val btDownload: View by root
    val btTikTok: View by root
    val btWatchNow: View by root
    val crPreview: View by root
    val ivPreview: ImageView by root
    val tvAuthor: TextView by root
    val tvTitle: TextView by root
    val frDownloadInstagram: View by root
    val btDownloadInstagram: ImageView by root
    val frameBannerAds: FrameLayout by root
    val lock: View by root
    val diamond = Diamond(root)
    val guide = Guide(root)

    class Diamond(root: View) {
        val crDiamond: View by root
        val tvDiamondCount: TextView by root
        val tvPrice: TextView by root
        val tvSalePrice: TextView by root
        val progressBar: View by root
        val btBuy: View by root
    }

    class Guide(root: View) {
        val btGuideVideoNow: View by root
    }
}

fun View.show() = setVisibility(View.VISIBLE)
fun View.hide() = setVisibility(View.GONE)
fun View.invisible() = setVisibility(View.INVISIBLE)
fun View.onClick(action: () -> Unit) = setOnClickListener { action() }
fun ImageView.loadResource(id: Int) = setImageResource(id)
/**
 * Decoding happens on the IO dispatcher. A failure is dropped and keeps the old image, while data
 * that doesn't decode gives a null bitmap, which clears it.
 */
fun ImageView.load(url: String) =
    runInBackground({ URL(url).openStream().use(BitmapFactory::decodeStream) }) { it.onSuccess(::setImageBitmap) }

/**
 * Each instance holds at most one dialog: show reuses it, and hide clears it so the next show
 * builds a fresh one. DownloadStatus is a separate singleton with its own dialog.
 */
@Suppress("DEPRECATION")
open class ProgressController(protected val application: AdAppOpenApplication) {
    protected var dialog: ProgressDialog? = null

    fun show() = run { dialog = dialog ?: ProgressDialog.show(application.activity, null, null) }

    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
}

class DownloadStatus(application: AdAppOpenApplication) : ProgressController(application) {
    fun update(message: String) = dialog?.setMessage(message)
    fun showDone() = update(application.getString(R.string.txt_download_complete))
}

class EmptyState(private val context: Context) { fun show() = Notifier.toast(context, R.string.txt_no_video) }

/**
 * With no current activity, no dialog appears. OK stores key_rate as true and opens this app's
 * store page; Cancel only closes the dialog.
 */
class RateHelper(private val application: AdAppOpenApplication) {
    fun show() {
        val activity = application.activity ?: return
        AlertDialog.Builder(activity).setMessage(R.string.txt_rate).setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Prefs.put(activity, "key_rate", true)
                Notifier.openPackage(activity, activity.packageName)
            }.show()
    }
}

class ClipboardReader(private val context: Context) {
    fun read() = context.getSystemService(ClipboardManager::class.java)
        ?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
}

object Notifier {
    fun toast(context: Context, resId: Int) = Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()

    /**
     * If starting the market: link throws, as when no app handles it, the same id is opened as a
     * web page instead.
     */
    fun openPackage(context: Context, pkg: String) {
        runCatching { context.startActivity(view("market://details?id=$pkg")) }
            .onFailure { context.startActivity(view("https://play.google.com/store/apps/details?id=$pkg")) }
    }

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
}

object FileOpener {
    /**
     * A failure to start any viewer is caught and returned as a failed Result rather than thrown.
     */
    fun open(file: File, activity: Activity) =
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*")) }
}

object Logger { fun e(source: Class<*>, message: String) = Log.e(source.simpleName, message) }

object Analytics { fun logEvent(name: String) = Log.i("Analytics", name) }

class RemoteConfig

interface LinkListener {
    fun onLoading()
    fun onModelLoaded(tikTokModel: TikTokModel)
    fun onError(error: String)
}

interface TikTokListener {
    fun onInterstitialRequested()
    fun onDownloadRequested(url: String, name: String)
}

/**
 * FileSaver.save calls onDownloadWaiting at once and onProgressMessage once per chunk. It then
 * calls either onError, or onDownloadDone followed by onDownloadComplete.
 */
interface DownloadListener {
    fun onDownloadWaiting()
    fun onProgressMessage(message: String)
    fun onDownloadDone()
    fun onDownloadComplete(path: File)
    fun onError(error: String)
}

interface AdVisibilityListener {
    fun onAppResume(manager: AppOpenManager)
    fun onAdVisibilityShow()
    fun onAdVisibilityHide()
}

interface UnlockCallback {
    fun onRewarded(isTest: Boolean)
    fun onDismissed()
    fun onLoading()
}

private val main = Handler(Looper.getMainLooper())

/**
 * work runs on the IO dispatcher inside runCatching, so its exceptions become a failed Result.
 * done then runs on the main dispatcher of a new MainScope.
 */
fun <T> runInBackground(work: () -> T, done: (Result<T>) -> Unit) =
    MainScope().launch { done(runCatching { withContext(Dispatchers.IO) { work() } }) }

class LinkProcessor(private val listener: LinkListener, private val context: Context) {
    fun isValid(text: String) = Patterns.WEB_URL.matcher(text).matches()
    fun isTikTokUrl(text: String) = isValid(text) && Uri.parse(text).host?.endsWith("tiktok.com") == true

    fun process(url: String) {
        listener.onLoading()
        val api = URL(context.getString(R.string.api_url) + URLEncoder.encode(url, "UTF-8"))
        runInBackground({ Gson().fromJson(api.readText(), TikTokModel::class.java) }) {
            it.onSuccess(listener::onModelLoaded).onFailure { error -> listener.onError("$error") }
        }
    }
}

class TikTokRequester(private val listener: TikTokListener, private val permissionHelper: PermissionHelper) {
    /**
     * Makes no request itself. With storage permission it asks to download urlVideo as id.mp4 (id
     * 2 gives 2.mp4); otherwise it asks for an interstitial.
     */
    fun fetchDetails(data: Data, cover: String) =
        if (permissionHelper.isGranted()) listener.onDownloadRequested(data.urlVideo, "${data.id}.mp4")
        else listener.onInterstitialRequested()
}

class FileSaver(private val listener: DownloadListener, private val context: Context) {
    /**
     * Writes folder(context)/name, overwriting any file of that name. Errors reach onError as the
     * exception's text.
     */
    fun save(url: String, name: String) {
        listener.onDownloadWaiting()
        runInBackground({ download(URL(url).openConnection(), File(folder(context), name)) }) { result ->
            result.onFailure { listener.onError("$it") }.onSuccess {
                listener.onDownloadDone()
                listener.onDownloadComplete(it)
            }
        }
    }

    /**
     * Copies up to 8192 bytes per read and, after each write, posts the file's length as a percent
     * of the content length. For a 65536-byte body, the first full chunk gives 819200 / 65536 =
     * 12%. apply makes the file itself the result.
     */
    private fun download(connection: URLConnection, file: File) = file.apply {
        val buffer = ByteArray(8192)
        connection.getInputStream().use { input ->
            outputStream().use { output ->
                generateSequence { input.read(buffer).takeIf { it >= 0 } }.forEach {
                    output.write(buffer, 0, it)
                    val percent = length() * 100 / connection.contentLengthLong
                    main.post { listener.onProgressMessage("$percent%") }
                }
            }
        }
    }

    companion object {
        fun folder(context: Context) = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    }
}

object Prefs {
    private val Context.prefs get() = getSharedPreferences("prefs", Context.MODE_PRIVATE)
    fun getInt(context: Context, key: String, default: Int) = context.prefs.getInt(key, default)
    fun getBoolean(context: Context, key: String, default: Boolean) = context.prefs.getBoolean(key, default)
    fun put(context: Context, key: String, value: Int) = context.prefs.edit().putInt(key, value).apply()
    fun put(context: Context, key: String, value: Boolean) = context.prefs.edit().putBoolean(key, value).apply()
    /**
     * Returns null when nothing is stored. It also returns null after saveCache(null), because
     * that stores the JSON text null.
     */
    fun getCache(context: Context): TikModelCache? =
        Gson().fromJson(context.prefs.getString("key_cache", null), TikModelCache::class.java)
    suspend fun saveCache(context: Context, cache: TikModelCache?) =
        withContext(Dispatchers.IO) { context.prefs.edit().putString("key_cache", Gson().toJson(cache)).commit() }
}

/**
 * request uses the activity stored by requestAccess, so it does nothing before that call or after
 * release. onResult ignores the code and toasts whenever permission is still missing.
 */
class PermissionHelper(private val context: Context) {
    interface Listener {
        fun onPermissionRequested()
    }

    private var activity: Activity? = null

    fun isGranted() = context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED
    fun request(code: Int) = activity?.requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), code)
    fun release() = run { activity = null }
    fun onResult(code: Int) = run { if (!isGranted()) Notifier.toast(context, R.string.txt_permission_refused) }

    fun requestAccess(activity: Activity) {
        this.activity = activity
        if (!isGranted()) (activity as? Listener)?.onPermissionRequested()
    }
}

/**
 * onClosed registers one action that runs at most once, and hide drops it unrun. show runs the
 * action at once when no activity is current or no ad is held, otherwise after the ad closes. It
 * then holds a new ad.
 */
class InterstitialAdManager(private val application: AdAppOpenApplication) {
    private var ad: InterstitialAd? = InterstitialAd()
    private var action: (() -> Unit)? = null

    fun onClosed(action: () -> Unit) = run { this.action = action }
    fun hide() = run { action = null }
    fun isReady() = ad != null
    /**
     * The action is cleared before it runs, so an action that registers another through onClosed
     * keeps the new one.
     */
    private fun close() = action.also { action = null }?.invoke()

    fun show() {
        application.activity?.let { ad?.show(it, ::close) } ?: close()
        ad = InterstitialAd()
    }
}

class AdManager(private val interstitial: InterstitialAdManager, private val rateHelper: RateHelper) {
    private var rewarded: RewardedAd? = RewardedAd()

    fun preload() = run { rewarded = RewardedAd() }
    fun isAdReady() = rewarded != null
    fun isInterstitialReady() = interstitial.isReady()
    fun showRate() = rateHelper.show()

    /**
     * Each ad is used once and not reloaded after showing. The first call shows it, the second
     * gets onLoading and preloads, and the third shows again. earned records whether the reward
     * fired before the close callback.
     */
    fun showUnlockAd(activity: Activity, callback: UnlockCallback) {
        val ad = rewarded ?: return callback.onLoading().also { preload() }
        var earned = false
        rewarded = null
        ad.show(activity, { earned = true }) { if (earned) callback.onRewarded(false) else callback.onDismissed() }
    }
}

class AppOpenManager {
    private var ad: AppOpenAd? = AppOpenAd()

    fun <T> showAdIfNeeded(activity: T) where T : Activity, T : AdVisibilityListener {
        // With no ad held, or with LockController locked, hide is reported at once. Otherwise the
        // ad is taken before showing, so a repeat call meanwhile also reports hide, and a new ad
        // is held only after the close.
        val shown = ad?.takeUnless { LockController.isLocked() } ?: return activity.onAdVisibilityHide()
        ad = null
        activity.onAdVisibilityShow()
        shown.show(activity) {
            activity.onAdVisibilityHide()
            ad = AppOpenAd()
        }
    }
}

object LockController {
    private var locked = false
    fun setLocked(value: Boolean) = run { locked = value }
    fun isLocked() = locked
}

/**
 * Holds one listener, replaced by each connect, so callbacks reach whichever screen connected
 * last.
 */
class BillingManager {
    interface Listener {
        fun onBillingReady()
        fun onProductDetails(productId: String, productDetails: SkuDetails)
        fun onPurchaseComplete(productId: String, purchase: Purchase)
        fun onPurchased(productId: String, purchase: Purchase)
        fun onPurchaseError(message: String)
        fun onDiscountUpdated(value: String)
        fun unlockDiamondUi()
    }

    private var listener: Listener? = null

    fun checkPurchases() = BillingClient.queryPurchases().forEach { listener?.onPurchased(it.productId, it) }
    fun refresh() = run { Premium.active = BillingClient.queryPurchases().isNotEmpty() }
    fun buy(activity: Activity, productId: String) = BillingClient.launchBillingFlow(activity, productId)
        .onSuccess { listener?.onPurchaseComplete(productId, it) }.onFailure { listener?.onPurchaseError("$it") }

    /**
     * With details false it only reports ready. With true it reports the diamond details and
     * starts a 15-minute countdown, or does nothing if no details come back.
     */
    fun connect(activity: Activity, details: Boolean, listener: Listener) {
        this.listener = listener
        BillingClient.startConnection {
            if (!details) listener.onBillingReady()
            else BillingClient.querySkuDetails("diamond")?.let {
                listener.onProductDetails("diamond", it)
                countDown(15 * 60)
            }
        }
    }

    /**
     * Reports mm:ss, then reschedules itself one second later on main until zero. 900 gives 15:00
     * and 61 gives 01:01; 0 gives 00:00 and stops.
     */
    private fun countDown(seconds: Int) {
        listener?.onDiscountUpdated("%02d:%02d".format(seconds / 60, seconds % 60))
        if (seconds > 0) main.postDelayed({ countDown(seconds - 1) }, 1000)
    }
}

object Premium {
    var active = false
    fun isActive() = active
}
