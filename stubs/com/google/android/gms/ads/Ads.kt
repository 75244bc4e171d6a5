// Stand-in for Google Mobile Ads: ads load at once and, shown, close at once with their reward.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.*
import android.widget.FrameLayout

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
    private var visibilityListener: (Boolean) -> Unit = {}

    fun setVisibilityListener(listener: (Boolean) -> Unit) = run { visibilityListener = listener }
    fun loadAd(request: AdRequest) = visibilityListener(true)
}

open class FullScreenAd {
    /**
     * Displays nothing and posts onClosed at once, whereas the real SDK reports dismissal only
     * after the user closes the ad.
     */
    fun show(activity: Activity, onClosed: () -> Unit) = Handler(Looper.getMainLooper()).post(onClosed)
}

class InterstitialAd : FullScreenAd()
class AppOpenAd : FullScreenAd()

class RewardedAd : FullScreenAd() {
    fun show(activity: Activity, onReward: () -> Unit, onClosed: () -> Unit) = show(activity) { onReward(); onClosed() }
}
