/*
 * An in-process JDK HTTP server on the loopback address that plays a short-video site for tests.
 * Share links redirect to pages, pages carry or omit a video tag, a play link redirects to a real
 * file, and unknown paths get 404. Each exchange is answered by answer and then closed, and close
 * stops the server at once.
 */
package com.lanletec.watermark

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Share links, pages, redirects and video files of a video platform, served on this machine.
 * Ports stay below 10000: the app's link pattern reads at most four port digits.
 */
class PageServer : AutoCloseable {
    /**
     * Ports are tried in random order so that parallel runs rarely collide. A port in use throws
     * BindException and is skipped, and firstNotNullOf throws if all 2000 ports are taken.
     */
    private val http: HttpServer = (8000..9999).shuffled().firstNotNullOf { port ->
        try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        } catch (e: BindException) {
            null
        }
    }
    val base = "http://127.0.0.1:${http.address.port}"
    /**
     * 300 000 bytes of a repeating 0 to 250 pattern, which tests can compare byte for byte.
     */
    val video = ByteArray(300_000) { (it % 251).toByte() }

    init {
        // Closing each exchange after the answer finishes the response and frees the connection.
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
    }

    /** Page 1 shows its video to everyone, page 2 only to browsers, page 3 points at a missing file. */
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // Any agent that does not start with Java counts as a browser, a missing header included;
        // HttpURLConnection's default agent starts with Java.
        val browser = exchange.requestHeaders.getFirst("User-Agent")?.startsWith("Java") != true
        when {
            // The last path segment picks the page, e.g. /douyin/share/3 redirects to
            // /douyin/page/3.
            path.startsWith("/douyin/share/") -> redirect(exchange, "$base/douyin/page/" + path.substringAfterLast('/'))
            // && binds tighter than ||: page 1 always shows the video, and page 2 only to
            // browsers; otherwise the next branch serves page 2 without one.
            path == "/douyin/page/1" || path == "/douyin/page/2" && browser -> page(exchange, "$base/douyin/playwm/1.mp4")
            path == "/douyin/page/2" -> page(exchange, null)
            path == "/douyin/page/3" -> page(exchange, "$base/files/missing.mp4")
            path == "/douyin/play/1.mp4" -> redirect(exchange, "$base/files/1.mp4")
            path == "/files/1.mp4" -> send(exchange, 200, "video/mp4", video)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun page(exchange: HttpExchange, videoSrc: String?) {
        val video = videoSrc?.let { "<video src=\"$it\" controls></video>" } ?: "<p>加载中</p>"
        send(exchange, 200, "text/html; charset=utf-8", "<html><body>$video</body></html>".toByteArray())
    }

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.set("Location", location)
        // The length -1 means no body, so nothing is written after the headers.
        exchange.sendResponseHeaders(302, -1)
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = http.stop(0)
}
