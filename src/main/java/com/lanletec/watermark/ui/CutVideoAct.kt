/*
 * Lets the user trim a video. The range bar has one tick per second of duration and sets startTime
 * and endTime in seconds. Playback jumps to the start, and a 500 ms poll pauses it once it passes
 * the end. Save runs an FFmpeg cut and then opens the preview. The thumbnail strip reuses frames
 * already extracted to the temp image folder; otherwise it starts FFmpeg frame extraction and adds
 * each file reported by VideoImgListener until more than ten are shown. Poll subscriptions go into
 * disposables, and the listener is stopped in onDestroy.
 */
package com.lanletec.watermark.ui

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.support.Logger
import app.support.SavePathUtils.getSavePath
import app.support.SavePathUtils.getTempImgPath
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import xyz.doikki.videoplayer.player.VideoView
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ProgressStutas
import com.lanletec.watermark.bean.SaveType
import com.lanletec.watermark.ext.VideoImgListener
import com.lanletec.watermark.ext.convertVideoToImages
import com.lanletec.watermark.ext.loadPic
import com.lanletec.watermark.ui.base.BaseRvAdapter
import com.lanletec.watermark.ui.base.BaseVideoAct
import com.lanletec.watermark.view.CannotScrollLayoutManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.act_video_cut.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import java.io.File
import java.util.concurrent.TimeUnit

class CutVideoAct : BaseVideoAct() {

    private var startTime = 0
    private var endTime = 0
    private val saveType = SaveType.CUT_VIDEO.value
    private val adapter by lazy { VideoImgAdapter() }
    private val imgListener by lazy { VideoImgListener(getTempImgPath(this,getVideoId())) }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        setCustomBar(title = SaveType.getTitle(saveType))
        playUrl(getVideoPath())
        rangeBar.tickCount = getDuration()
        // Until the bar is moved, the whole video is selected.
        endTime = getDuration()
        rangeBar.setOnRangeBarChangeListener { _, left, right ->
            startTime = left
            // endTime is one past the right tick, so the last selected second is included. For
            // example, ticks 2 to 5 give startTime 2 and endTime 6.
            endTime = right +1
            seekToStart()
        }
        setupThumbnails()
        startPlaybackWatch()

        tvSave.setOnClickListener {
            val loadingDialog = showLoading("")
            // This is the length in seconds passed to FFmpeg. With startTime 2 and endTime 6 it is
            // 4.
            val duration = endTime - startTime
            Logger.error("mLeft is $startTime   duration is $duration")
            val savePath = getSavePath(this, saveType)
            val cmd = FFmpegUtils.cutVideo(getVideoPath(), startTime, duration, savePath)
            runFFmpeg(cmd) { status, progress ->
                runOnUiThread {
                    if (status == ProgressStutas.ERROR) {
                        dismissLoading()
                        toast("")
                    } else {
                        loadingDialog.updateMessage( "$progress%")
                        if (status == ProgressStutas.COMPELET) {
                            dismissLoading()
                            startActivity<VideoPreViewActivity>("video_path" to savePath, "video_type" to saveType)
                        }
                    }
                }
            }
        }
    }


    override fun getLayoutId() = R.layout.act_video_cut

    override fun getVideoView(): VideoView = findViewById(R.id.videoView)

    private fun seekToStart() {
        // Playback restarts when it is not running, so the seek below lands in a playing video.
        if (!videoView.isPlaying) {
            videoView.replay(true)
        }
        videoView.seekTo((startTime * 1000).toLong())
    }

    override fun onDestroy() {
        imgListener.stopWatching()
        super.onDestroy()
    }

    private fun handleVideoToImages() {
        convertVideoToImages(getVideoPath(),getVideoId()) { status, path ->
            if (status == ProgressStutas.START) {
                // Watching begins only once extraction reports START. The path listener is
                // attached right after.
                imgListener.startWatching()
                imgListener.pathListener = {
                    if (it != null) runOnUiThread {
                        adapter.addItem(
                            getTempImgPath(
                            this,getVideoId()
                        ) + File.separator + it)
                        // enough thumbnails collected, stop extracting frames
                        if (adapter.getItems().size > 10) {
                            // Extraction stops once eleven thumbnails are in the adapter.
                            FFmpegCommand.cancel()
                            imgListener.stopWatching()
                        }
                    }
                }
            }
        }
    }

    private fun setupThumbnails() {
        recylerview.layoutManager = CannotScrollLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recylerview.adapter = adapter
        val file = File(getTempImgPath(this, getVideoId()))
        val list = mutableListOf<String>()
        val files = file.listFiles()
        // reuse frames extracted earlier when at least 10 are present
        if (files == null || files.isEmpty() || files.size < 10) {
            handleVideoToImages()
        } else {
            // Files are added in listFiles order, which java.io.File does not sort.
            files.forEach {
                list += it.absolutePath
            }
            adapter.setItems(list)
        }
    }

    private fun startPlaybackWatch() {
        // pause playback once it passes the selected end
        disposables.add(
            Observable.interval(0, 500, TimeUnit.MILLISECONDS).filter {
                videoView.isPlaying
            }.observeOn(AndroidSchedulers.mainThread()).subscribe {
                // The position in milliseconds is cut to whole seconds. With endTime 6, playback
                // pauses once it reaches 7000 ms.
                if ((videoView.currentPosition / 1000).toInt() > endTime) {
                    videoView.pause()
                }
            }
        )
    }

    /**
     * Each item is a frame file path, loaded into the image view with a placeholder shown
     * meanwhile.
     */
    inner class VideoImgAdapter : BaseRvAdapter<String>(this@CutVideoAct, R.layout.item_video_img) {
        override fun bindItem(holder: BaseViewHolder, bean: String, position: Int) {
            val imageView = holder.findView<ImageView>(R.id.videoImg)
            loadPic(bean, imageView, R.drawable.placeholder)
        }
    }
}
