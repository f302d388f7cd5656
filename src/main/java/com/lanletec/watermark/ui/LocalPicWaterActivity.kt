/*
 * Takes a picture handed over in the intent and shows it with a drag box over it. On save, it
 * converts the box into the image file's own pixels, builds an FFmpeg command with
 * FFmpegUtils.picWaterMark and runs it. A loading dialog shows the progress, and once the command
 * completes the result opens in GifPreViewActivity. picPath is set in initView before the save
 * listener is registered, so the click handler can read it.
 */
package com.lanletec.watermark.ui

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.support.SavePathUtils
import com.coder.ffmpeg.utils.FFmpegUtils
import com.luck.picture.lib.entity.LocalMedia
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ProgressStutas
import com.lanletec.watermark.bean.SaveType
import com.lanletec.watermark.ext.loadPicListener
import com.lanletec.watermark.ui.base.BaseAct
import com.lanletec.watermark.view.DragView
import org.jetbrains.anko.startActivity

class LocalPicWaterActivity : BaseAct() {
    lateinit var picPath: String

    override fun getLayoutId() = R.layout.act_local_pic_water

    override fun initView(savedInstanceState: Bundle?) {

        setCustomBar(null, "", "")

        //初始化数据
        val pic = intent.getParcelableExtra<LocalMedia?>("") ?: let {
            // With no picture in the intent, the screen closes and returns early, so picPath stays
            // unset and no listeners are attached.
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // From Android Q on, the media's androidQToPath is used instead of path.
        picPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pic.androidQToPath
        } else {
            pic.path
        }

        val waterImg: ImageView = findViewById(R.id.waterImg)

        // The drag view takes the loaded picture's width and height, so box coordinates are in
        // that displayed space.
        loadPicListener(picPath, waterImg) { width, height ->
            findViewById<DragView>(R.id.dragView).setViewSize(width.toFloat(), height.toFloat())
        }

        val saveBtn: TextView = findViewById(R.id.saveBtn)
        saveBtn.setOnClickListener {

            val loadingDialog = showLoading("")

            val outputPath = SavePathUtils.getSavePath(
                this,
                SaveType.LOCAL_PIC.value
            )

            val cropRect = this.findViewById<DragView>(R.id.dragView).getCropSize()

            // The box lies over the picture as loaded: it turns into the file's pixels
            val fileWidth = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(picPath, this) }.outWidth
            // For example, a file 4000 pixels wide whose drawable is 1000 wide gives scale 4, so a
            // box value of 50 becomes 200; all four box values get this one factor.
            val scale = fileWidth / waterImg.drawable.intrinsicWidth.toFloat()

            val command = FFmpegUtils.picWaterMark(cropRect.map { (it * scale).toInt() }.toTypedArray(), picPath, outputPath)

            // Progress callbacks are posted with runOnUiThread before touching the dialog or
            // starting an activity.
            runFFmpeg(command) { status, progress ->
                runOnUiThread {
                    if (status == ProgressStutas.ERROR) {
                        dismissLoading()
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    } else {
                        loadingDialog.updateMessage("" + progress + "%")

                        // On completion the preview opens with is_gif set to false.
                        if (status == ProgressStutas.COMPELET) {
                            dismissLoading()
                            startActivity<GifPreViewActivity>("gif_url" to outputPath, "is_gif" to false)
                        }
                    }
                }

            }
        }
    }

}
