/*
 * Starts Koin and registers three things: this application, the Android context, and the app's
 * helpers, most of them as singletons. LinkProcessor, TikTokRequester and FileSaver are factories
 * whose listener argument has no binding here, so each lookup must pass it as a parameter.
 * activity holds the screen that the dialog and ad helpers draw on.
 */
package com.tiktok.downloader.wall.picture.ads.appopen

import android.app.*
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.*
import org.koin.dsl.module
import unnamed.*

class AdAppOpenApplication : Application() {
    var activity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@AdAppOpenApplication)
            modules(module {
                single { this@AdAppOpenApplication }
                factoryOf(::LinkProcessor)
                factoryOf(::TikTokRequester)
                factoryOf(::FileSaver)
                singleOf(::AdManager)
                singleOf(::InterstitialAdManager)
                singleOf(::AppOpenManager)
                singleOf(::RateHelper)
                singleOf(::ClipboardReader)
                singleOf(::ProgressController)
                singleOf(::DownloadStatus)
                singleOf(::EmptyState)
                singleOf(::RemoteConfig)
                singleOf(::PermissionHelper)
                singleOf(::BillingManager)
            })
        }
    }

    // Records the given activity as current. If it implements AdVisibilityListener, it is handed
    // the AppOpenManager singleton.
    fun showIfAvailable(activity: Activity) {
        this.activity = activity
        (activity as? AdVisibilityListener)?.onAppResume(get())
    }

    fun release() = run { activity = null }
}
