/*
 * Lets the user pick a range of whole seconds in the loaded video and turns it into a GIF with
 * FFmpeg, then opens the result in GifPreViewActivity. The range bar writes mLeft and mRight, and
 * three paths read them: the range listener seeks playback to mLeft, a 500 ms poll pauses playback
 * past mRight, and the save button turns the range into a start and a length. A horizontal strip
 * of thumbnails is filled from frames already cached for this videoId, or else by extracting
 * frames and watching the temp folder for them.
 */
package com.lanletec.watermark.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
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
import com.lanletec.watermark.view.rangebar.RangeBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.video_to_gif.*
import org.jetbrains.anko.startActivity

class Video2GifAct : BaseVideoAct() {

    /**
     * Start of the selected range, in seconds as range-bar ticks; multiplied by 1000 when seeking.
     */
    private var mLeft = 0
    /**
     * Exclusive end of the range in seconds; it starts at the full duration and is later set to
     * the bar's end tick plus one.
     */
    private var mRight = 0
    private val videoImageAdapter by lazy { VideoImageAdapter() }
    /**
     * Watches this video's temp image folder. It is lazy, so it is first built in
     * handlerVideo2Image or in onDestroy.
     */
    private val videoImgListener by lazy {
        VideoImgListener(getTempImgPath(this, videoId))
    }

    override fun getLayoutId() = R.layout.video_to_gif

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setCustomBar(title = SaveType.getTitle(SaveType.VIDEO_2_GIF.value))

        playUrl(videoPath)
        // Gives one tick per second of duration, which is how seekToLeft and the playback poll
        // read mLeft and mRight.
        videoRange.setTickCount(duration)
        mRight = duration

        videoRange.setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
            override fun onRangeChanged(rangeBar: RangeBar?, start: Int, end: Int) {
                mLeft = start
                // the end tick is inclusive
                mRight = end + 1
                seekToLeft()
            }
        })

        setupThumbnailList()
        watchPlaybackPosition()

        save2gif.setOnClickListener {
            val loading = showLoading("")
            // Shadows the activity's duration and holds the clip length: ticks 2 to 5 give mLeft
            // 2, mRight 6 and a length of 4 seconds.
            val duration = mRight - mLeft

            Logger.error("mLeft is $mLeft   duration is $duration")

            val savePath = getSavePath(this,SaveType.VIDEO_2_GIF.value)

            val command = FFmpegUtils.video2Gif(videoPath, mLeft, duration, savePath)
            // Callbacks are posted to the UI thread before they touch the dialog or start the
            // preview; ERROR ends the flow, and COMPELET also updates the percentage before it
            // opens the preview.
            runFFmpeg(command) { status, progress ->
                runOnUiThread {
                    if (status == ProgressStutas.ERROR) {
                        dismissLoading()
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    } else {

                        loading.updateMessage("$progress%")


                        if (status == ProgressStutas.COMPELET) {
                            dismissLoading()
                            startActivity<GifPreViewActivity>("gif_url" to savePath)
                        }
                    }
                }
            }
        }
    }

    override fun getVideoView(): VideoView = findViewById(R.id.videoView)

    private fun seekToLeft() {
        if (!videoView.isPlaying) {
            // Restarts stopped playback first, so that the seek below takes effect on a playing
            // video.
            videoView.replay(true)
        }
        videoView.seekTo((mLeft * 1000).toLong())
    }

    override fun onDestroy() {
        // Stops the folder watcher before teardown, so no more paths reach the adapter.
        videoImgListener.stopWatching()
        super.onDestroy()
    }


    private fun handlerVideo2Image() {

        // Only START is handled: the watcher is started and given a listener once extraction
        // begins.
        convertVideoToImages(videoPath, videoId) { status, _ ->

            if (status == ProgressStutas.START) {
                videoImgListener.startWatching()
                videoImgListener.pathListener = {
                    if (it != null) {
                        runOnUiThread {
                            // The listener supplies a bare file name, so it is joined to the temp
                            // folder to form the path the adapter loads.
                            videoImageAdapter.addItem(getTempImgPath(this, videoId) + File.separator + it)

                            // enough thumbnails collected, stop extracting frames
                            if (videoImageAdapter.getItems().size > 10) {
                                // Reached when the 11th path is added; it cancels FFmpeg and stops
                                // the watcher.
                                FFmpegCommand.cancel()
                                videoImgListener.stopWatching()
                            }

                        }
                    }
                }
            }

        }

    }

    private fun setupThumbnailList() {
        recylerview.layoutManager = CannotScrollLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recylerview.adapter = videoImageAdapter

        val videoImageFile = File(getTempImgPath(this, videoId))
        val list = ArrayList<String>()

        // listFiles returns null when the folder is missing, and that case is treated like an
        // empty folder.
        val files = videoImageFile.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                list.add(file.absolutePath)
            }
            videoImageAdapter.setItems(list)
        } else {
            handlerVideo2Image()
        }

    }

    private fun watchPlaybackPosition() {

        // Polls every 500 ms, passing ticks only while the video plays; the subscription is kept
        // in disposables.
        disposables.add(
                Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                        .filter { videoView.isPlaying }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // stop playback once it passes the selected range end
                            if ((videoView.currentPosition / 1000).toInt() > mRight) {
                                // Compares whole seconds: with mRight 6, a position of 6999 ms
                                // gives 6 and playback goes on, while 7000 ms gives 7 and it
                                // pauses.
                                videoView.pause()
                            }
                        })
    }

    inner class VideoImageAdapter : BaseRvAdapter<String>(this@Video2GifAct, R.layout.item_video_img) {

        override fun bindItem(holder: BaseViewHolder, bean: String, position: Int) {
            // Binds each item's file path into the row's ImageView, with a placeholder shown while
            // it loads.
            val img=holder.findView<ImageView>(R.id.videoImg)
            loadPic(bean, img, R.drawable.placeholder)
        }

    }
}
