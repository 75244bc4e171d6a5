// Stand-in for the TikTok download API: an HTTP server on this machine. GET /api?url=<link> reads author and
// video id from https://www.tiktok.com/@user/video/123 and answers {"data":{...}} with the video and cover on
// this server; a link it can't read gets {"data":null}.
package tiktok.api

import com.google.gson.Gson
import com.sun.net.httpserver.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.*
import javax.imageio.ImageIO

object TikTokApi {
    private val link = Regex("https?://(www\\.)?tiktok\\.com/@([^/?]+)/video/(\\d+).*")

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        val base = "http://localhost:$port"
        createContext("/api") {
            val url = URLDecoder.decode(it.requestURI.rawQuery.removePrefix("url="), "UTF-8")
            val data = link.matchEntire(url)?.destructured?.let { (_, user, id) ->
                mapOf(
                    "id" to id, "title" to "Video $id by @$user", "origin_cover" to "$base/cover/$id.png",
                    "author" to mapOf("nickname" to user), "urlVideo" to "$base/video/$id.mp4"
                )
            }
            it.reply("{\"data\":${Gson().toJson(data)}}".toByteArray())
        }
        createContext("/video/") { it.reply(video(it.requestURI.path.substringAfterLast('/').removeSuffix(".mp4"))) }
        createContext("/cover/") { it.reply(cover()) }
        start()
    }

    fun video(id: String) = ByteArray(64 * 1024) { (id.hashCode() + it).toByte() }

    private fun cover() = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private fun HttpExchange.reply(body: ByteArray) {
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }
}
