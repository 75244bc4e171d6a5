package com.tiktok.downloader.wall.picture

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.net.Uri
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import tiktok.api.TikTokApi
import com.tiktok.downloader.wall.picture.ui.download.DownloadActivity
import unnamed.*
import java.io.File

class DownloadTest : AppTest() {
    private val server = TikTokApi.start(8765)

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadsTheVideoOfATypedLink() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = launch().get()
        val started = listOf("1" to "ann", "2" to "bob").map { (id, user) ->
            activity.viewBinding.edt.setText("https://www.tiktok.com/@$user/video/$id")
            activity.viewBinding.btStartDownload.performClick()
            awaitUntil { activity.viewBinding.tvAuthor.text == user }
            val file = File(FileSaver.folder(app), "$id.mp4")
            assertArrayEquals(TikTokApi.video(id), file.readBytes())
            assertEquals("Video $id by @$user", activity.viewBinding.tvTitle.text)
            generateSequence { shadowOf(activity).nextStartedActivity }.toList().also {
                assertEquals(Uri.fromFile(file), it.last().data)
            }
        }
        assertEquals(DownloadActivity::class.java.name, started[1].first().component?.className)
        assertEquals(2, Prefs.getInt(app, "key_count_downloader", 0))
        awaitUntil { Prefs.getCache(app)?.id == "2" }
        assertEquals("bob", launch().get().viewBinding.tvAuthor.text)
    }

    @Test
    fun mistakesAreTold() {
        val binding = launch().get().viewBinding
        binding.btStartDownload.performClick()
        assertTrue(toast(R.string.txt_url_not_illegal))
        binding.edt.setText("https://www.tiktok.com/foo")
        binding.btStartDownload.performClick()
        awaitUntil { toast(R.string.txt_no_video) }
    }
}
