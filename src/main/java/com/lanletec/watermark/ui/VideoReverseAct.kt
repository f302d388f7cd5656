/*
 * Plays the chosen video and, when next is pressed, runs FFmpegUtils.reverseVideo into the save
 * path for REVERSE_VIDEO, then hands the output to VideoPreViewActivity. Each FFmpeg status is
 * handled on the UI thread: ERROR dismisses the loading dialog and shows a toast, other statuses
 * show the percentage, and COMPELET also dismisses the dialog and opens the preview with the path
 * and type.
 */
package com.lanletec.watermark.ui

import android.os.Bundle
import android.widget.Toast
import app.support.SavePathUtils.getSavePath
import com.coder.ffmpeg.utils.FFmpegUtils
import xyz.doikki.videoplayer.player.VideoView
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ProgressStutas
import com.lanletec.watermark.bean.SaveType
import com.lanletec.watermark.ui.base.BaseVideoAct
import kotlinx.android.synthetic.main.act_video_reverse.*
import org.jetbrains.anko.startActivity

class VideoReverseAct : BaseVideoAct() {

    /**
     * Shared by the title, the save path lookup and the preview's video_type extra, so all of them
     * refer to the same type.
     */
    private val reverseType = SaveType.REVERSE_VIDEO.value

    override fun getLayoutId() = R.layout.act_video_reverse

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setCustomBar(title = SaveType.getTitle(reverseType))
        playUrl(videoPath)
        hintText.text = "点击下一步即可反序播放视频"
        next.setOnClickListener {
            val loading = showLoading("")

            val savePath = getSavePath(this, reverseType)
            val command = FFmpegUtils.reverseVideo(videoPath,savePath)

            // The loading dialog opened above is only closed by an ERROR or COMPELET status.
            runFFmpeg(command) { status, progress ->
                runOnUiThread {
                    if (status == ProgressStutas.ERROR) {
                        dismissLoading()
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    } else {

                        loading.updateMessage("$progress%")
                        if (status == ProgressStutas.COMPELET) {
                            dismissLoading()
                            startActivity<VideoPreViewActivity>("video_path" to savePath, "video_type" to reverseType)
                        }
                    }
                }
            }
        }
    }

    override fun getVideoView(): VideoView = findViewById(R.id.videoView)
}
