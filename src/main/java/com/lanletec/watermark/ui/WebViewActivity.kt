/*
 * Shows a web page in an embedded WebView, taking the page address and the bar title from the
 * starting intent's "url" and "title" extras. initView, run by the base class after the layout is
 * set, styles the progress bar, enables JavaScript and DOM storage, keeps link clicks inside the
 * view and loads the page. When the page asks for a file, the chrome client stores the page's
 * callback and opens an image picker under request code 35. onActivityResult passes the result to
 * handleFileResult, which answers the stored callback once and clears it.
 */
package com.lanletec.watermark.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import com.lanletec.watermark.R
import com.lanletec.watermark.ui.base.BaseAct
import com.tamic.jswebview.view.ProgressBarWebView

class WebViewActivity : BaseAct() {
    override fun getLayoutId(): Int = R.layout.act_webview

    /**
     * Read from the intent on first use; a missing extra gives an empty string rather than null.
     */
    private val titleLazy by lazy {
        intent.getStringExtra("title") ?: ""
    }

    private val urlLazy by lazy {
        intent.getStringExtra("url") ?: ""
    }

    fun getTitleText() = titleLazy

    fun getUrlText() = urlLazy

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(savedInstanceState: Bundle?) {
        setCustomBar(ContextCompat.getDrawable(this, R.drawable.back_white), getTitleText(), null)
        with(findViewById<ProgressBarWebView>(R.id.webView)) {
            val progressBar = progressBar // The progress bar
            progressBar.setReachedBarColor(ContextCompat.getColor(this@WebViewActivity, R.color.main_color))// Modify the progress bar color

            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = WebViewUrlClient()
            webView.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Kept so the picked files can be delivered later; returning true tells the
                    // WebView this activity will answer, so the callback must be called once, even
                    // when the user cancels.
                    fileCallback = filePathCallback
                    openFileChooser()
                    return true
                }
            }

            loadUrl(getUrlText())
        }
    }

    class WebViewUrlClient : WebViewClient() {

        /**
         * Every navigation is loaded again in this same view and reported as handled, so links
         * never open in an outside browser.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            super.shouldOverrideUrlLoading(view, request)
            view?.loadUrl(request.url.toString())
            return true
        }
    }

    private var fileCallback: ValueCallback<Array<Uri>>? = null

    @TargetApi(21)
    fun handleFileResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // uris stays null when the picker is cancelled or returns no data, and that null tells the
        // page nothing was chosen. If the result carries both clip data and a data string, the
        // data string is checked last and replaces the clip list.
        if (requestCode == 35 && fileCallback != null) {
            var uris: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && data != null) {
                val dataString = data.dataString
                val clipData = data.clipData
                if (clipData != null) {
                    uris = Array(clipData.itemCount) { i ->
                        val item = clipData.getItemAt(i)
                        item.uri
                    }

                }
                if (dataString != null)
                    uris = arrayOf(Uri.parse(dataString))
            }
            fileCallback!!.onReceiveValue(uris)
            // Cleared so a later result cannot answer the same request twice.
            fileCallback = null
        }
    }

    fun openFileChooser() {
        val mediaFileIntent = Intent(Intent.ACTION_GET_CONTENT)
        mediaFileIntent.addCategory(Intent.CATEGORY_OPENABLE)
        mediaFileIntent.type = "image/*"
        startActivityForResult(Intent.createChooser(mediaFileIntent, "Image Chooser"), 35)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 35) {
            if (fileCallback == null) return
            if (fileCallback != null) handleFileResult(requestCode, resultCode, data)

        }
    }

    override fun onDestroy() {
        findViewById<ProgressBarWebView>(R.id.webView).webView.removeAllViews()
        findViewById<ProgressBarWebView>(R.id.webView).webView.destroy()
        super.onDestroy()
    }
}
