/*
 * Plays the chosen video and, when next is pressed, runs FFmpegUtils.extractVideo to write to the
 * save path for EXTRACT_VIDEO. It then opens VideoPreViewActivity with that path and type. FFmpeg
 * status callbacks are moved to the UI thread: ERROR closes the loading dialog and shows a toast,
 * any other status updates the percentage, and COMPELET also closes the dialog and starts the
 * preview.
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
import kotlinx.android.synthetic.main.act_extract_sound.*
import org.jetbrains.anko.startActivity

class VideoExtractSoundAct : BaseVideoAct() {

    /**
     * One type value sets the bar title, picks the save folder and is passed as video_type, so the
     * three stay in step.
     */
    private val extractType = SaveType.EXTRACT_VIDEO.value

    override fun getLayoutId() = R.layout.act_extract_sound

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setCustomBar(title = SaveType.getTitle(extractType))
        playUrl(videoPath)
        hintText.text = "点击下一步即可取除声音"
        next.setOnClickListener {
            val loading = showLoading("")

            val savePath = getSavePath(this, extractType)
            val command = FFmpegUtils.extractVideo(videoPath,savePath)

            // A loading dialog stays up until an ERROR or COMPELET status arrives.
            runFFmpeg(command) { status, progress ->
                runOnUiThread {
                    if (status == ProgressStutas.ERROR) {
                        dismissLoading()
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    } else {

                        loading.updateMessage("$progress%")
                        if (status == ProgressStutas.COMPELET) {
                            dismissLoading()
                            startActivity<VideoPreViewActivity>("video_path" to savePath, "video_type" to extractType)
                        }
                    }
                }
            }
        }
    }

    override fun getVideoView(): VideoView = findViewById(R.id.videoView)
}
