/*
 * Lists the files in FileSaver's download folder by name and opens the tapped one as a video.
 */
package com.tiktok.downloader.wall.picture.ui.download

import android.app.Activity
import android.content.*
import android.os.Bundle
import android.widget.*
import unnamed.*

class DownloadActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // listFiles gives null for an unreadable folder, hence orEmpty. Sorting is by path, so
        // 1.mp4, 10.mp4 and 2.mp4 keep that order, and list positions index straight into videos.
        val videos = FileSaver.folder(this).listFiles().orEmpty().sorted()
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, videos.map { it.name })
            setOnItemClickListener { _, _, position, _ -> FileOpener.open(videos[position], this@DownloadActivity) }
        })
    }

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, DownloadActivity::class.java))
    }
}
