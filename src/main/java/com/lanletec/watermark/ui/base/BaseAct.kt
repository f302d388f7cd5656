/*
 * Base for this app's screens: onCreate sets the content view only when getLayoutId returns a
 * non-zero id and then calls initView, so subclasses build their views there and may use
 * setCustomBar and the loading dialog. Screen-lifetime resources are released together in
 * onDestroy, where the coroutine Job is cancelled, the Rx subscriptions are disposed and the
 * screen is unregistered from the Bus. runFFmpeg runs an FFmpeg command off the main thread and
 * forwards each callback to the caller as a status and a progress value on the main thread.
 */
package com.lanletec.watermark.ui.base

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.common.base.ext.createLoadingDialog
import app.common.base.ui.dialog.LoadingDialog
import app.support.Logger
import com.coder.ffmpeg.call.IFFmpegCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.eightbitlab.rxbus.Bus
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ProgressStutas
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

abstract class BaseAct : AppCompatActivity() {


    /**
     * Rx subscriptions of this screen, disposed in onDestroy.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Cancelled in onDestroy. Work launched through GlobalScope is tied to this Job only where it
     * names this context, as runFFmpeg does.
     */
    val coroutineContext: CoroutineContext = Job() + Dispatchers.Main

    fun getDisposables(): CompositeDisposable {
        return disposables
    }

    fun getLoadingDialog(): LoadingDialog {
        return loadingDialogLazy
    }

    /**
     * Created on first use and then reused, so showLoading and dismissLoading always act on one
     * dialog per screen.
     */
    private val loadingDialogLazy by lazy {
        createLoadingDialog(this)
    }

    abstract fun getLayoutId(): Int
    abstract fun initView(savedInstanceState: Bundle?)


    fun runFFmpeg(ffmpegCmd: Array<String>, block: (ProgressStutas, Int) -> Unit) {
        // Runs on the default dispatcher as a child of this screen's Job. Each report reaches block
        // on the main thread, and none does once onDestroy has cancelled the Job.
        GlobalScope.launch(coroutineContext + Dispatchers.Default) {
            // Each callback launches a child coroutine on the main thread instead of calling block
            // directly, so block runs on the main thread whichever thread the callback arrives on.
            val report = { status: ProgressStutas, progress: Int -> launch(Dispatchers.Main) { block(status, progress) } }
            // Pairs sent to block: START with 1, DOWNLOADING with the reported progress, COMPELET
            // with 100, and CANCEL or ERROR with -1, so a negative value marks a run that did not
            // finish.
            FFmpegCommand.runCmd(ffmpegCmd, object : IFFmpegCallBack {
                override fun onCancel() {
                    report(ProgressStutas.CANCEL, -1)
                }

                override fun onComplete() {
                    Logger.error("ffmpeg onComplete")
                    report(ProgressStutas.COMPELET, 100)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    Logger.error("ffmpeg error " + errorMsg)
                    report(ProgressStutas.ERROR, -1)
                }

                override fun onProgress(progress: Int, pts: Long) {
                    report(ProgressStutas.DOWNLOADING, progress)
                }

                override fun onStart() {
                    report(ProgressStutas.START, 1)
                }

            })
        }
    }

    /**
     * 设置导航栏
     */
    fun setCustomBar(leftRs: Drawable? = ContextCompat.getDrawable(this, R.drawable.back_white), title: String = "", rightStr: String? = null) {
        // Does nothing on layouts without the title bar. A null leftRs hides the left icon;
        // otherwise the icon shows that drawable and tapping it finishes the screen.
        if (findViewById<RelativeLayout?>(R.id.titleBar) != null) {
            //左图标
            if (leftRs != null) {
                with(findViewById<ImageView>(R.id.titleLeftImg)) {
                    visibility = View.VISIBLE
                }
                with(findViewById<ImageView>(R.id.titleLeftImg)) {
                    setImageDrawable(leftRs)
                }
                with(findViewById<ImageView>(R.id.titleLeftImg)) {
                    setOnClickListener {
                        finish()
                    }
                }
            } else {
                with(findViewById<ImageView>(R.id.titleLeftImg)) {
                    visibility = View.GONE
                }
            }
            //标题
            with(findViewById<TextView>(R.id.titleTv)) {
                text = title
            }
            //右边文字
            if (findViewById<TextView?>(R.id.titleRightTv) != null) {
                // The right text is shown whenever its view exists, even when rightStr is null,
                // which leaves it empty.
                with(findViewById<TextView>(R.id.titleRightTv)) {
                    visibility = View.VISIBLE
                }
                with(findViewById<TextView>(R.id.titleRightTv)) {
                    text = rightStr
                }
            } else {
                findViewById<TextView?>(R.id.titleRightTv)?.apply {
                    visibility = View.GONE
                }
            }
        }
    }


    public fun showLoading(msg: String): LoadingDialog {
        // The message is replaced on every call and touches outside the dialog do not close it;
        // the dialog is returned so the caller can adjust or dismiss it.
        getLoadingDialog().setMessageText(msg)
        getLoadingDialog().setCanceledOnTouchOutside(false)
        getLoadingDialog().show()
        return getLoadingDialog()
    }

    public fun dismissLoading() {
        getLoadingDialog().dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A zero id lets a subclass skip setContentView; initView still runs.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId())
        }
        initView(savedInstanceState)
    }

    override fun onDestroy() {
        coroutineContext.cancel()
        // The isDisposed check keeps dispose from running twice on the composite.
        if (!disposables.isDisposed)
            disposables.dispose()
        Bus.unregister(this)
        super.onDestroy()
    }

}
