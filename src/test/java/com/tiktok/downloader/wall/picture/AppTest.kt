/*
 * Robolectric tests drive MainActivity against a local HTTP server on port 8765 and against
 * BillingClient's product and owned lists. They check shadowed toasts, dialogs and started
 * activities. Each test's fresh application calls startKoin, so stop() must call stopKoin; it also
 * closes the server and clears owned purchases.
 */
package com.tiktok.downloader.wall.picture

import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.view.View.*
import android.widget.ListView
import com.android.billingclient.api.*
import com.tiktok.downloader.wall.picture.ui.download.DownloadActivity
import com.tiktok.downloader.wall.picture.ui.main.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import tiktok.api.TikTokApi
import unnamed.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TikTokApi.start(8765)

    @After
    fun stop() {
        server.stop(0)
        stopKoin()
        BillingClient.owned.clear()
    }

    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    /**
     * Idles the main looper so that posted work runs, up to 500 tries 9 ms apart. return exits
     * awaitUntil from inside the inline repeat, so fail is reached only on timeout.
     */
    private fun awaitUntil(condition: () -> Boolean) = repeat(500) {
        shadowOf(getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(9)
    }.also { fail() }

    private fun toast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())
    private fun opened() = shadowOf(app).nextStartedActivity.dataString

    @Test
    fun downloadsTheVideoOfALink() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        with(launch().get().viewBinding) {
            for (id in 1..2) {
                edt.setText("https://www.tiktok.com/@user$id/video/$id")
                btStartDownload.performClick()
                awaitUntil { tvAuthor.text == "user$id" && Prefs.getCache(app)?.id == "$id" }
                // With permission granted, TikTokRequester asks for a download, so id.mp4 must
                // hold the server's exact bytes.
                assertArrayEquals(TikTokApi.video("$id"), File(FileSaver.folder(app), "$id.mp4").readBytes())
            }
        }
        assertEquals(".ui.download.DownloadActivity", shadowOf(app).nextStartedActivity.component?.shortClassName)
        // The sorted files are 1.mp4 and 2.mp4, so position 1 opens 2.mp4.
        val downloads = Robolectric.setupActivity(DownloadActivity::class.java)
        (shadowOf(downloads).contentView as ListView).performItemClick(null, 1, 0)
        assertEquals("file://${FileSaver.folder(app)}/2.mp4", opened())
    }

    @Test
    fun theDiamondShowsItsPriceAndIsBoughtOrRestored() {
        BillingClient.products["diamond"] = SkuDetails(25_000_000_000, "VND")
        with(launch().get().viewBinding.diamond) {
            // 25,000,000,000 micros is 25,000 units of the currency, and 15:00 is the countdown's
            // first value.
            assertEquals("VND 25.000 VND 50.000  15:00", "${tvPrice.text} ${tvSalePrice.text} ${tvDiamondCount.text}")
            // With nothing owned, launchBillingFlow fails. Once a diamond purchase is owned, the
            // second buy succeeds.
            btBuy.performClick()
            toast(R.string.txt_no_video)
            BillingClient.owned += Purchase("diamond")
            btBuy.performClick()
            assertEquals(GONE, crDiamond.visibility)
        }
        assertEquals(GONE, launch().get().viewBinding.frameBannerAds.visibility)
    }

    @Test
    fun adsRatingAndPermissionTakeTheirTurns() {
        Prefs.put(app, "key_count_downloader", 1)
        with(launch().pause().resume().get()) {
            // The test expects a dialog whose OK opens the market page, as RateHelper's does.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(INVISIBLE, viewBinding.frDownloadInstagram.visibility)
            awaitUntil { viewBinding.frDownloadInstagram.visibility == VISIBLE }
            assertEquals("market://details?id=${app.packageName}", opened())
            // An empty grant array leaves permission missing, so PermissionHelper's refusal toast
            // is expected.
            onRequestPermissionsResult(1234, arrayOf(), intArrayOf())
            toast(R.string.txt_permission_refused)
        }
    }
}
