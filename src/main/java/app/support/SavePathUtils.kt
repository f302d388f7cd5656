package app.support

import android.content.Context
import com.lanletec.watermark.bean.SaveType
import java.io.File

/**
 * Where the tools write: a new output file per save type and run, and one frame folder per video.
 */
object SavePathUtils {

    /** A new file for [saveType] (a SaveType value), with the extension its output needs. */
    @JvmStatic
    fun getSavePath(context: Context, saveType: String): String {
        val extension = when (saveType) {
            SaveType.VIDEO_2_GIF.value -> ".gif"
            SaveType.LOCAL_PIC.value -> ".jpg"
            else -> ".mp4"
        }
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "save")
        folder.mkdirs()
        return File(folder, saveType + "_" + System.currentTimeMillis() + extension).absolutePath
    }

    /** The folder that holds the frames taken from the video [videoId]. */
    @JvmStatic
    fun getTempImgPath(context: Context, videoId: String): String {
        val folder = File(context.cacheDir, "video_img" + File.separator + videoId)
        folder.mkdirs()
        return folder.absolutePath
    }
}
