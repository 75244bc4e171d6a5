/*
 * TikTokModel, Data and Author receive LinkProcessor's parsed API reply, and Prefs stores
 * TikModelCache as JSON.
 */
package com.tiktok.downloader.wall.picture.core.model

class TikTokModel(val data: Data? = null)

class Data(
    val id: String = "", val title: String? = "", val origin_cover: String? = "", val author: Author? = null,
    val urlVideo: String = ""
)

class Author(val nickname: String = "")

class TikModelCache {
    var id = ""
    var displayUrl: String? = null
    var owner: Author? = null
    var title: String? = null
}
