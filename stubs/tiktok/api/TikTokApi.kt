// Stand-in for the TikTok download API: an HTTP server here that reads .../@user/video/123 links.
package tiktok.api

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

object TikTokApi {
    private val tikTokLink = Regex(".*tiktok\\.com/@(\\w+)/video/(\\d+).*")

    fun video(id: String) = ByteArray(65536) { (id.hashCode() + it).toByte() }

    private fun cover() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, 1), "png", it) }.toByteArray()

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        val base = "http://localhost:$port"
        createContext("/") {
            val path = it.requestURI.path
            val data = tikTokLink.matchEntire(it.requestURI.query.orEmpty())?.destructured?.let { (user, id) ->
                """{"id":"$id","title":"Video $id by @$user","origin_cover":"$base/cover/$id",
                    "author":{"nickname":"$user"},"urlVideo":"$base/video/$id"}"""
            }
            val body = when {
                path.startsWith("/video/") -> video(path.substringAfterLast('/'))
                path.startsWith("/cover/") -> cover()
                else -> """{"data":$data}""".toByteArray()
            }
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        start()
    }
}
