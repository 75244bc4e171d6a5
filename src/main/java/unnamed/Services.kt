package unnamed

import android.app.Activity
import android.os.*
import com.android.billingclient.api.*
import com.google.android.gms.ads.*
import com.tiktok.downloader.wall.picture.ads.appopen.AdAppOpenApplication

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

class InterstitialAdManager(private val application: AdAppOpenApplication) {
    private var ad: InterstitialAd? = InterstitialAd()
    private var action: (() -> Unit)? = null

    fun onClosed(action: () -> Unit) = run { this.action = action }
    fun hide() = run { action = null }
    fun isReady() = ad != null
    private fun close() = action.also { action = null }?.invoke()

    fun show() {
        val activity = application.activity
        if (activity != null) ad?.show(activity, ::close) else close()
        ad = InterstitialAd()
    }
}

class AdManager(private val interstitial: InterstitialAdManager, private val rateHelper: RateHelper) {
    private var rewarded: RewardedAd? = RewardedAd()

    fun preload() = run { rewarded = RewardedAd() }
    fun isAdReady() = rewarded != null
    fun isInterstitialReady() = interstitial.isReady()
    fun showRate() = rateHelper.show()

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

    private val main = Handler(Looper.getMainLooper())
    private var listener: Listener? = null

    fun checkPurchases() = BillingClient.queryPurchases().forEach { listener?.onPurchased(it.productId, it) }
    fun refresh() = run { Premium.active = BillingClient.queryPurchases().isNotEmpty() }

    fun connect(activity: Activity, details: Boolean, listener: Listener) {
        this.listener = listener
        BillingClient.startConnection {
            if (!details) listener.onBillingReady()
            else BillingClient.querySkuDetails("diamond")?.let {
                listener.onProductDetails("diamond", it)
                main.removeCallbacksAndMessages(null)
                countDown(15 * 60)
            }
        }
    }

    fun buy(activity: Activity, productId: String) = BillingClient.launchBillingFlow(activity, productId)
        .onSuccess { listener?.onPurchaseComplete(productId, it) }
        .onFailure { listener?.onPurchaseError(it.message.toString()) }

    // The offer's time left, mm:ss, each second.
    private fun countDown(seconds: Int) {
        listener?.onDiscountUpdated("%02d:%02d".format(seconds / 60, seconds % 60))
        if (seconds > 0) main.postDelayed({ countDown(seconds - 1) }, 1000)
    }
}

object Premium {
    var active = false

    fun isActive() = active
}
