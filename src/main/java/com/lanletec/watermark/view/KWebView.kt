/*
 * Overrides WebView's own loading: loadUrl fetches the raw HTML with HttpURLConnection, sending
 * the WebView's user agent, and passes the text to the registered callback. Nothing is rendered in
 * the view itself.
 */
package com.lanletec.watermark.view

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import app.support.Logger
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads a page and hands its HTML to the [HtmlCallback], on a background thread.
 */
@SuppressLint("ViewConstructor")
class KWebView(context: Context) : WebView(context) {

    interface HtmlCallback {
        /**
         * loadUrl does not read the returned flag.
         */
        fun handleHtml(html: String): Boolean
    }

    private var htmlCallback: HtmlCallback? = null

    fun setHtmlCallback(callback: HtmlCallback) {
        htmlCallback = callback
    }

    override fun loadUrl(url: String) {
        // Read on the calling thread, because WebView settings have to be accessed from the UI
        // thread.
        val userAgent = settings.userAgentString ?: ""
        Thread {
            val html = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.setRequestProperty("user-agent", userAgent)
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Logger.error("page load failed: $e")
                ""
            }
            // Runs on the background thread, so a callback that touches views has to post back to
            // the main thread.
            htmlCallback?.handleHtml(html)
        }.start()
    }
}
