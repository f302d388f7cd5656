/*
 * Takes a share link that the user types or that is found on the clipboard, turns it into a
 * playable video address, plays it and can save it to a local path. Extraction first calls douyin.
 * If that gives null or empty, parseVideoUrl picks a ParseStrategy from PlatformResolver, resolves
 * the link's redirect on an io thread and loads the result into the KWebView, whose HTML callback
 * passes the page to that strategy. Both success paths store the address in savedUrl, start
 * playback and relabel titleRightTv, whose click downloads savedUrl. parser must be set by
 * parseVideoUrl before the web view reports HTML.
 */
package com.lanletec.watermark.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import xyz.doikki.videoplayer.player.BaseVideoView as VideoView
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ProgressStutas
import com.lanletec.watermark.bean.SaveType
import com.lanletec.watermark.ext.clearClipboardText
import com.lanletec.watermark.ext.donwloadFile
import com.lanletec.watermark.ext.checkUrl
import com.lanletec.watermark.ext.getClipboardText
import com.lanletec.watermark.ext.recordCall
import com.lanletec.watermark.ext.resolveRedirect
import com.lanletec.watermark.ext.memberFuntionCannotUser
import com.lanletec.watermark.ext.saveFileToLocal
import com.lanletec.watermark.ext.showCustomDialog
import com.lanletec.watermark.http.douyin
import com.lanletec.watermark.parse.error.ParseError
import com.lanletec.watermark.ui.base.BaseVideoAct
import com.lanletec.watermark.view.KWebView
import com.lanletec.watermark.view.edittext.ClearEditText

import app.parse.ParseStrategy
import app.parse.PlatformResolver
import app.parse.callback.ParseCallback
import app.support.Logger
import app.support.SavePathUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class OnlineVideoActivity : BaseVideoAct() {

    /**
     * saveKey picks the save folder and the API keys used for the membership check and for
     * recordCall.
     */
    private val saveKey = SaveType.ONLINE_VIDEO.value
    private val parserFactory by lazy { PlatformResolver() }
    private val webView by lazy { KWebView(this) }
    private var parser: ParseStrategy? = null
    /**
     * Null until an extraction succeeds; the save click refuses to download while it is null.
     */
    private var savedUrl: String? = null
    /**
     * Reset in onResume, so each resume allows at most one clipboard prompt.
     */
    private var dialogShown = false
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Calls findViewById only the first time for each id and returns the cached view after that;
     * the cast to T is unchecked, so a wrong T fails where the result is used.
     */
    fun <T : View?> findCachedView(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View>()
        }

        var view = viewCache!![id]

        if(view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view as T?
    }

    override fun getVideoView(): VideoView<*> = findCachedView<VideoView<*>>(R.id.videoView)!!

    override fun getLayoutId(): Int = R.layout.act_online_video

    override fun initView(savedInstanceState: Bundle?) {
        setCustomBar(title = "提取视频")
        findCachedView<TextView>(R.id.extractTv)!!.setOnClickListener {
            // Before a new extraction, a playing video is released and the save label is blanked.
            if (findCachedView<FrameLayout>(R.id.videoLayout)!!.visibility == View.VISIBLE) {
                if (findCachedView<VideoView<*>>(R.id.videoView)!!.isPlaying) {
                    findCachedView<VideoView<*>>(R.id.videoView)!!.release()
                }

                findCachedView<FrameLayout>(R.id.videoLayout)!!.visibility
                findCachedView<TextView>(R.id.titleRightTv)!!.text = ""
            }
            extractVideo()
        }
        findCachedView<TextView>(R.id.titleRightTv)!!.setOnClickListener {
            // The save click goes on only when memberFuntionCannotUser returns true for this save
            // type's API keys.
            if (!memberFuntionCannotUser(SaveType.getApiKeys(saveKey))) {
                return@setOnClickListener
            }

            if(savedUrl == null) {
                Toast.makeText(this, "无法保存视频", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            downloadVideo(savedUrl!!)
        }
        webView.setHtmlCallback(object : KWebView.HtmlCallback {
            // Returns whatever parser.parse returns for the page; toasts and view updates go
            // through runOnUiThread, since the callbacks may arrive off the main thread.
            override fun handleHtml(html: String): Boolean = parser!!.parse(html, object : ParseCallback {
                override fun onError(error: ParseError) {
                    dismissLoading()
                    runOnUiThread { Toast.makeText(this@OnlineVideoActivity, error.msg, Toast.LENGTH_SHORT).show() }
                }

                override fun onSuccess(videoUrl: String) {
                    dismissLoading()
                    runOnUiThread {
                        savedUrl = videoUrl
                        playUrl(videoUrl)
                        findCachedView<TextView>(R.id.titleRightTv)!!.text = "保存视频"
                    }
                }
            })
        })
    }

    fun downloadVideo(videoUrl: String) {
        val savePath = SavePathUtils.getSavePath(this, saveKey)
        val dialog = showLoading("准备下载...")
        // ERROR closes the loading dialog and reports failure. Any other status shows the
        // percentage, and COMPELET also calls saveFileToLocal, records the call against the API
        // keys and closes the activity.
        donwloadFile(videoUrl, savePath) { status, progress ->
            Logger.error("status is $status, progress is $progress")
            if (status == ProgressStutas.ERROR) {
                dismissLoading()
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
            } else {
                dialog.updateMessage("下载中$progress%")
                if (status == ProgressStutas.COMPELET) {
                    saveFileToLocal(savePath)
                    dismissLoading()

                    Toast.makeText(this, "下载完成", Toast.LENGTH_SHORT).show()
                    recordCall(SaveType.getApiKeys(saveKey))
                    finish()
                }
            }
        }
    }

    fun extractVideo() {
        val edit = findCachedView<ClearEditText>(R.id.urlEdit)!!
        // checkUrl gives an empty string when the text holds no usable link.
        val videoRequest = edit.text.toString().checkUrl()
        if(videoRequest.isEmpty()) {
            Toast.makeText(this, "未找到分享连接", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading("解析中...")
        // A null or empty result falls back to web page parsing, and the loading dialog stays open
        // until that path reports.
        douyin(videoRequest) { videoUrl ->
            if(videoUrl.isNullOrEmpty()) {
                parseVideoUrl(videoRequest)
            } else {
                savedUrl = videoUrl
                dismissLoading()
                playUrl(videoUrl!!)
                findCachedView<TextView>(R.id.titleRightTv)!!.text = "保存视频"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        dialogShown = false
    }

    /**
     * On gaining focus, reads the clipboard. If PlatformResolver names a platform and no prompt
     * has been shown since resume, the user is asked whether to fill the edit box, clear the
     * clipboard and click extract, which reuses the normal extraction flow.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) {
            return
        }

        val text = getClipboardText()
        val name = parserFactory.findPlatformName(text)
        if (name != null && name.isNotEmpty() && !dialogShown) {
            val dialog = showCustomDialog("检测到您复制${name}链接，是否播放视频")
            dialog.setSureListener {
                it.dismiss()
                findCachedView<ClearEditText>(R.id.urlEdit)!!.setText(text)
                clearClipboardText()
                findCachedView<TextView>(R.id.extractTv)!!.performClick()
            }
            dialog.setCancelListener { it.dismiss() }
            // Set whether the user accepts or cancels, so the prompt does not return until the
            // next onResume.
            dialogShown = true
        }
    }

    private fun parseVideoUrl(videoUrl: String) {
        // The strategy is chosen from the link before its redirect is resolved, and it is kept for
        // the web view callback.
        parser = parserFactory.findParser(videoUrl)
        // Disposes any earlier pending resolution, so only the latest link's result reaches the
        // web view.
        disposables.clear()
        // subscribeOn runs the blocking redirect lookup in UrlResolver on the io scheduler;
        // observeOn delivers the result on the main thread, where the web view is used.
        disposables.add(Observable.create(UrlResolver(videoUrl)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(object : Consumer<String> {
            override fun accept(url: String) {
                if (url.isNotEmpty())
                    webView.loadUrl(url)
                else {
                    dismissLoading()
                    Toast.makeText(this@OnlineVideoActivity, "解析出来的url为空", Toast.LENGTH_SHORT).show()
                }
            }
        }))
    }

    /** Emits the resolved address of [videoUrl], or an empty string when none is found. */
    class UrlResolver(private val videoUrl: String) : ObservableOnSubscribe<String> {

        /**
         * Emits exactly one value and then completes; a null from resolveRedirect becomes an empty
         * string, which the subscriber treats as failure.
         */
        override fun subscribe(it: ObservableEmitter<String>) {
            val result = resolveRedirect(videoUrl)
            it.onNext(result ?: "")
            it.onComplete()
        }
    }
}
