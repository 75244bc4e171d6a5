package com.tiktok.downloader.wall.picture

import android.os.Looper.getMainLooper
import com.android.billingclient.api.BillingClient
import com.tiktok.downloader.wall.picture.ui.main.MainActivity
import org.junit.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.Premium

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopApp() {
        stopKoin()
        BillingClient.products.clear()
        BillingClient.owned.clear()
        Premium.active = false
    }

    // Starts the manifest's launcher activity as Android does.
    @Suppress("UNCHECKED_CAST")
    fun launch() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let {
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<MainActivity>, it).setup()
    }

    fun awaitUntil(condition: () -> Boolean) = repeat(500) {
        shadowOf(getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }.also { Assert.fail("timed out") }

    fun toast(id: Int) = app.getString(id) == ShadowToast.getTextOfLatestToast()
}
