/*
 * Plays a local video with a movable box and a pause button over it. On save, it maps the box from
 * view coordinates into the video's own pixels, allowing for the fitted, centred display. It then
 * runs the FFmpeg command built by FFmpegUtils.waterMark and reports progress in a loading dialog.
 * When the command completes, the output opens in VideoPreViewActivity. The drag view is sized
 * only after a layout pass while the video is playing.
 */
package com.lanletec.watermark.ui

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.support.SavePathUtils
import com.coder.ffmpeg.utils.FFmpegUtils
import xyz.doikki.videoplayer.player.BaseVideoView as VideoView
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ProgressStutas
import com.lanletec.watermark.bean.SaveType
import com.lanletec.watermark.ui.base.BaseVideoAct
import com.lanletec.watermark.view.DragView
import com.xuexiang.xui.widget.button.roundbutton.RoundButton
import org.jetbrains.anko.startActivity

class LocalVideoWaterAct : BaseVideoAct() {

    /**
     * One value drives the bar title, the save path and the preview's video_type extra.
     */
    private val saveType = SaveType.LOCAL_VIDEO.value

    override fun getVideoView(): VideoView<*> {
        return findViewById(R.id.videoView)
    }

    override fun getLayoutId() = R.layout.act_local_video_water

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        setCustomBar(null, SaveType.getTitle(saveType), null)

        //播放视频
        playUrl(videoPath)

        showControls()

        findViewById<RoundButton>(R.id.pauseBtn).setOnClickListener {
            // The label is chosen from the state before the toggle below runs.
            findViewById<Button>(R.id.pauseBtn).text =
                if (findViewById<VideoView<*>>(R.id.videoView).isPlaying) "" else ""
            if (findViewById<VideoView<*>>(R.id.videoView).isPlaying) {
                findViewById<VideoView<*>>(R.id.videoView).pause()
            } else {
                findViewById<VideoView<*>>(R.id.videoView).resume()
            }
        }

        findViewById<TextView>(R.id.saveBtn).setOnClickListener {
            val loadingDialog = showLoading("")

            val outputPath = SavePathUtils.getSavePath(this, saveType)

            val coordinate = findViewById<DragView>(R.id.dragView).getCropSize()

            // The video is shown fitted and centred in the view: the box turns into the video's pixels
            val videoView = getVideoView()
            val (videoWidth, videoHeight) = videoView.videoSize
            // For example, a 1080x1920 view showing a 1920x1080 video gives min(0.5625, 1.778) =
            // 0.5625, so the video fills the width.
            val scale = minOf(videoView.width / videoWidth.toFloat(), videoView.height / videoHeight.toFloat())
            // Only the first two values are shifted by the margin; the last two get 0, so they are
            // only rescaled. In the example, x offset is (1080 − 1080)/2 = 0 and y offset is (1920
            // − 607.5)/2 = 656.25.
            val offset = arrayOf((videoView.width - videoWidth * scale) / 2, (videoView.height - videoHeight * scale) / 2, 0f, 0f)
            // A box y of 756.25 becomes (756.25 − 656.25)/0.5625 ≈ 177.8, truncated to 177. The
            // box must hold no more than four values, since offset has four entries.
            val rect = coordinate.mapIndexed { i, value -> ((value - offset[i]) / scale).toInt() }.toTypedArray()

            val command = FFmpegUtils.waterMark(rect, videoPath, outputPath)

            runFFmpeg(command) { status, progress ->
                runOnUiThread {
                    if (status == ProgressStutas.ERROR) {
                        dismissLoading()
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    } else {
                        loadingDialog.updateMessage("" + progress + "%")

                        if (status == ProgressStutas.COMPELET) {
                            dismissLoading()
                            startActivity<VideoPreViewActivity>("video_path" to outputPath, "video_type" to saveType)
                        }
                    }
                }
            }
        }
    }

    // Sizes the drag area to the video view once the layout reports it
    fun sizeDragViewToVideo() {
        findViewById<VideoView<*>>(R.id.videoView).getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Until playback has started, each layout pass does nothing. The listener
                    // removes itself only once the view's size is used.
                    if (findViewById<VideoView<*>>(R.id.videoView).isPlaying) {
                        findViewById<VideoView<*>>(R.id.videoView).getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this)

                        findViewById<DragView>(R.id.dragView).setViewSize(
                            findViewById<VideoView<*>>(R.id.videoView).getWidth()
                                .toFloat(),
                            findViewById<VideoView<*>>(R.id.videoView).getHeight()
                                .toFloat()
                        )
                    }
                }
            })
    }

    /**
     * Called from initView after playUrl, so the sizing listener is registered once playback has
     * been requested.
     */
    fun showControls() {
        findViewById<DragView>(R.id.dragView).visibility = View.VISIBLE
        findViewById<Button>(R.id.pauseBtn).visibility = View.VISIBLE
        sizeDragViewToVideo()
    }
}
