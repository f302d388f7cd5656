/*
 * Runs the media tools against real ffmpeg and ffprobe processes on the host. Each tool test
 * creates a clip from a lavfi source and opens the tool activity with it as a LocalMedia extra. It
 * then presses the tool's button, waits for the preview screen started by the finished run, and
 * probes the output file for size, duration, codec or pixel content. Setup makes every media file
 * report 5000 ms to the shadow player and installs AlbumProvider as the MediaStore authority, so
 * album saves land in its entries. Other tests cover the gallery entries, crop box drags, a
 * failing run, a tool destroyed mid-run and the saving previews.
 */
package com.lanletec.watermark.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.support.SavePathUtils
import com.lanletec.watermark.AlbumProvider
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.MemberController
import com.lanletec.watermark.view.DragView
import com.lanletec.watermark.view.rangebar.RangeBar
import com.lanletec.watermark.waitFor
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import xyz.doikki.videoplayer.player.VideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaToolsTest {
    /**
     * Each test gets a fresh folder for its input files, and JUnit deletes it afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var album: AlbumProvider

    @Before
    fun devices() {
        // MediaInfo(5000, 0) gives every file the player opens a duration of 5000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        album = Robolectric.setupContentProvider(AlbumProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Runs ffmpeg with only errors printed and existing outputs overwritten. Its streams pass to
     * the test's own, and the call fails unless it exits with 0.
     */
    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).inheritIO().start().waitFor())

    /**
     * Splits what on spaces into ffprobe options, so no single option may contain a space. Returns
     * the trimmed standard output.
     */
    private fun probe(path: String, what: String) = ProcessBuilder("ffprobe", "-v", "error", *what.split(' ').toTypedArray(), path)
        .start().inputStream.bufferedReader().readText().trim()

    /** A 5 s, 640x480 test video with sound, or the made file of [lavfi]. */
    private fun video(lavfi: String? = null): LocalMedia {
        // nanoTime keeps names distinct when a test makes several clips, because newFile refuses a
        // name that already exists.
        val file = tmp.newFile("in${System.nanoTime()}.mp4").path
        if (lavfi == null) {
            // A 10 fps test pattern and a sine tone, both 5 s long. -shortest ends the file with
            // the shorter stream.
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x480:rate=10:duration=5", "-f", "lavfi", "-i", "sine=duration=5", "-pix_fmt", "yuv420p", "-shortest", file)
        } else ffmpeg("-f", "lavfi", "-i", lavfi, "-pix_fmt", "yuv420p", file)
        // duration 5000 matches the stubbed player. The nanoTime id is unique per clip, and the
        // gif test uses it to name the temp frame folder.
        return LocalMedia().apply { path = file; androidQToPath = file; id = System.nanoTime(); duration = 5000 }
    }

    /**
     * Tools read their LocalMedia under video_key by default. The picture tool passes an empty key
     * instead.
     */
    private fun <T : Activity> toolController(type: Class<T>, media: LocalMedia, key: String = "video_key") =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, media)).setup()

    private fun <T : Activity> tool(type: Class<T>, media: LocalMedia, key: String = "video_key"): T = toolController(type, media, key).get()

    /** Taps [button] and waits for the screen that the finished ffmpeg run opens. */
    private fun Activity.run(button: Int): Intent {
        findViewById<View>(button).performClick()
        // peekNextStartedActivity leaves the intent in the queue, so nextStartedActivity can then
        // take it.
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity!!
    }

    private fun duration(path: String) = probe(path, "-show_entries format=duration -of csv=p=0").toDouble()

    @Test
    fun homeEntriesOpenTheGalleryAndHandTheChoiceOn() {
        val main = Robolectric.buildActivity(MainAct::class.java).setup().get()
        // The id 3 is checked in every started intent to show that the same choice is passed on.
        val chosen = LocalMedia().apply { path = "/sdcard/DCIM/a.mp4"; id = 3 }
        fun choose(entry: View): Intent {
            Thread.sleep(850) // the gallery ignores a second open within 800 ms
            entry.performClick()
            // Only the package of the started gallery activity is compared, by cutting the class
            // name at its last dot.
            assertEquals("com.luck.picture.lib", shadowOf(main).nextStartedActivity!!.component!!.className.substringBeforeLast('.'))
            // Calls the selector's global result listener directly, as if chosen had been picked.
            // The home screen then starts the matching tool.
            PictureSelectionConfig.listener.onResult(mutableListOf(chosen))
            return shadowOf(main).nextStartedActivity!!
        }
        val local = choose(main.findViewById(R.id.start_local))
        assertEquals(LocalVideoWaterAct::class.java.name, local.component!!.className)
        assertEquals(3L, local.getParcelableExtra<LocalMedia>("video_key")!!.id)
        // The selection config is shared and set again by each entry, so it is read right after
        // each choice.
        assertEquals(2, PictureSelectionConfig.getInstance().chooseMode)
        val picture = choose(main.findViewById(R.id.start_local_pic))
        assertEquals(LocalPicWaterActivity::class.java.name, picture.component!!.className)
        assertEquals(3L, picture.getParcelableExtra<LocalMedia>("")!!.id)
        assertEquals(1, PictureSelectionConfig.getInstance().chooseMode)
        val grid = main.findViewById<RecyclerView>(R.id.recylerview)
        // The first four cells of the home tool grid open, in order, cut, extract sound, reverse
        // and gif.
        val tools = (0..3).map { choose(grid.getChildAt(it)) }
        assertEquals(listOf(CutVideoAct::class.java, VideoExtractSoundAct::class.java, VideoReverseAct::class.java, Video2GifAct::class.java).map { it.name },
            tools.map { it.component!!.className })
        assertTrue(tools.all { it.getParcelableExtra<LocalMedia>("video_key")!!.id == 3L })
    }

    /** Drags a finger through [view]'s window, between points in the view's own pixels. */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // The view's top-left position in the window is added to each point, because events are
        // dispatched from the root view.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY), Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY))) {
            // One down, one move to the target and one up there, with down time 0 and no meta
            // state.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0))
        }
    }

    /** Moves the crop box onto [shown] (3 px wider each way): the whole box, then its bottom right and top left corners. */
    private fun boxOnto(dragView: DragView, shown: RectF) {
        // An inset of -3 grows every side by 3 px, and the caller's rect is changed in place.
        shown.inset(-3f, -3f)
        // Read as left, top, width and height, the order the final assertion compares against.
        var box = dragView.getCropSize()
        // Drags from the box centre so the box keeps its size and its top left lands on shown's
        // top left.
        drag(dragView, box[0] + box[2] / 2f, box[1] + box[3] / 2f, shown.left + box[2] / 2f, shown.top + box[3] / 2f)
        box = dragView.getCropSize()
        // Grabs 2 px inside the bottom-right corner and pulls it to shown's bottom right, resizing
        // the box.
        drag(dragView, box[0] + box[2] - 2f, box[1] + box[3] - 2f, shown.right, shown.bottom)
        box = dragView.getCropSize()
        // Grabs 1 px inside the top-left corner and pulls it onto shown's top left.
        drag(dragView, box[0] + 1f, box[1] + 1f, shown.left, shown.top)
        // Left is expected one above the truncated shown.left. Top, width and height are plain
        // truncations. For example, shown 97.5 to 302.5 gives left 98 and width 205.
        assertArrayEquals(arrayOf(shown.left.toInt() + 1, shown.top.toInt(), (shown.right - shown.left).toInt(), (shown.bottom - shown.top).toInt()), dragView.getCropSize())
    }

    /** The first frame in grey, one byte a pixel. */
    private fun gray(path: String) = ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-")
        .start().inputStream.readBytes()

    /** The white logo's inside is changed; beyond a 12 px margin around it the frame stays as it was. */
    private fun assertOnlyLogoChanged(input: String, output: String, width: Int, logo: Rect) {
        // Each array holds width times height grey bytes, row by row, so equal sizes mean equal
        // frame dimensions.
        val before = gray(input)
        val after = gray(output)
        assertEquals(before.size, after.size)
        // Shrinking by 8 px keeps the logo's edge out of the change sum. Outside a 12 px band
        // around the logo, each pixel may move by at most 24 grey levels.
        val inside = Rect(logo).apply { inset(8, 8) }
        val margin = Rect(logo).apply { inset(-12, -12) }
        var changed = 0
        // Index i is column i % width and row i / width. Masking with 0xff reads each byte as 0 to
        // 255.
        for (i in before.indices) {
            val difference = Math.abs((before[i].toInt() and 0xff) - (after[i].toInt() and 0xff))
            if (inside.contains(i % width, i / width)) changed += difference
            else if (!margin.contains(i % width, i / width)) assertTrue("pixel ${i % width},${i / width} changed", difference <= 24)
        }
        // The average change per inside pixel must exceed 60 because of integer division. For a
        // 200x100 logo, inside is 184x84 = 15456 pixels, so changed needs at least 942816.
        assertTrue(changed / (inside.width() * inside.height()) > 60)
    }

    @Test
    fun localVideoWatermarkRemovalPausesAndRemovesTheBoxedLogo() {
        // A white 200x100 box at 400,30 on a 640x360 pattern plays the logo to remove.
        val media = video("testsrc=size=640x360:rate=10:duration=5,drawbox=x=400:y=30:w=200:h=100:color=white:t=fill")
        val act = tool(LocalVideoWaterAct::class.java, media)
        val videoView = act.findViewById<VideoView>(R.id.videoView)
        val dragView = act.findViewById<DragView>(R.id.dragView)
        // Waits until layout has given the video view a width and the drag view has been sized to
        // match it.
        waitFor { dragView.measuredWidth == videoView.width && videoView.width > 0 }
        act.findViewById<View>(R.id.pauseBtn).performClick()
        assertFalse(videoView.isPlaying)
        act.findViewById<View>(R.id.pauseBtn).performClick()
        assertTrue(videoView.isPlaying)

        // the player reports the video's size, and shows it fitted in the view
        videoView.onVideoSizeChanged(640, 360)
        // Searches videoView's tree depth-first for the first TextureView, where the frame is
        // drawn.
        fun textureIn(view: View): TextureView? =
            view as? TextureView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { textureIn(group.getChildAt(it)) } }
        val picture = textureIn(videoView)!!
        waitFor { !picture.isLayoutRequested }
        val at = IntArray(2).also { picture.getLocationInWindow(it) }
        val origin = IntArray(2).also { dragView.getLocationInWindow(it) }
        // Converts video pixels to on-screen pixels. For example, a 320 px wide picture gives 0.5,
        // so the logo's x of 400 maps to 200.
        val scale = picture.width / 640f
        // Shifting by the difference of the two window positions moves the rect from picture
        // coordinates into drag view coordinates.
        boxOnto(dragView, RectF(400 * scale, 30 * scale, 600 * scale, 130 * scale).apply { offset(at[0] - origin[0] + 0f, at[1] - origin[1] + 0f) })

        val preview = act.run(R.id.saveBtn)
        assertEquals(VideoPreViewActivity::class.java.name, preview.component!!.className)
        assertEquals("localVideo", preview.getStringExtra("video_type"))
        val out = preview.getStringExtra("video_path")!!
        // The output keeps the 640x360 size and the 5 s duration within 0.2 s.
        assertEquals("640,360", probe(out, "-select_streams v -show_entries stream=width,height -of csv=p=0"))
        assertEquals(5.0, duration(out), 0.2)
        assertOnlyLogoChanged(media.path, out, 640, Rect(400, 30, 600, 130))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun localPictureWatermarkRemovalShowsTheWholePictureAndRemovesTheBoxedLogo() {
        val picture = tmp.newFile("in.jpg").path
        // A white 160x80 box at 40,40 on a 640x480 frame, written as a single JPEG.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x480,drawbox=x=40:y=40:w=160:h=80:color=white:t=fill", "-frames:v", "1", picture)
        // The picture tool reads its LocalMedia under the empty key.
        val act = tool(LocalPicWaterActivity::class.java, LocalMedia().apply { path = picture; androidQToPath = picture }, "")
        val dragView = act.findViewById<DragView>(R.id.dragView)
        val shown = act.findViewById<android.widget.ImageView>(R.id.waterImg)
        // Waits until the picture is decoded and the drag view's width equals the drawable's
        // intrinsic width.
        waitFor { shown.drawable != null && dragView.measuredWidth == shown.drawable.intrinsicWidth }
        // Mapping the drawable bounds through imageMatrix gives the picture's rectangle inside the
        // ImageView. The whole picture must fit there, and the view must sit above the save
        // button.
        val onScreen = RectF(shown.drawable.bounds).also { shown.imageMatrix.mapRect(it) }
        assertTrue("$onScreen", onScreen.left >= 0 && onScreen.top >= 0 && onScreen.right <= shown.width && onScreen.bottom <= shown.height)
        assertTrue(shown.bottom <= act.findViewById<View>(R.id.saveBtn).top && shown.isShown)
        // onScreen already lies in ImageView pixels, so only the scale and its left and top offset
        // are applied to the logo.
        val scale = onScreen.width() / 640
        boxOnto(dragView, RectF(40 * scale, 40 * scale, 200 * scale, 120 * scale).apply { offset(onScreen.left, onScreen.top) })

        val preview = act.run(R.id.saveBtn)
        assertEquals(GifPreViewActivity::class.java.name, preview.component!!.className)
        // The default of true makes a missing extra fail too, so the picture result must be
        // flagged as not a gif.
        assertFalse(preview.getBooleanExtra("is_gif", true))
        val out = preview.getStringExtra("gif_url")!!
        // The result is a JPEG at the original 640x480 size.
        assertEquals("mjpeg,640,480", probe(out, "-show_entries stream=codec_name,width,height -of csv=p=0"))
        assertOnlyLogoChanged(picture, out, 640, Rect(40, 40, 200, 120))
    }

    @Test
    fun cutKeepsTheChosenRangeAndPausesPastItsEnd() {
        val act = tool(CutVideoAct::class.java, video())
        val rangeBar = act.findViewById<RangeBar>(R.id.rangeBar)
        // The bar of the 5000 ms clip has five ticks.
        assertEquals(5, rangeBar.tickCount)
        // Waits for at least five thumbnails in the frame strip.
        waitFor { act.findViewById<RecyclerView>(R.id.recylerview).adapter!!.itemCount >= 5 }

        // drag the end thumb to tick 1: the range is seconds 0 to 2
        fun touch(action: Int, x: Float) = rangeBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10f, 0))
        // Coordinates are the bar's own, at y 10, since events go straight to the bar. Down at the
        // right edge picks the end thumb, and up at a quarter of the width drops it.
        touch(MotionEvent.ACTION_DOWN, rangeBar.width.toFloat())
        touch(MotionEvent.ACTION_UP, rangeBar.width / 4f)
        val videoView = act.findViewById<VideoView>(R.id.videoView)
        // Playback continues and pauses once it passes the range end, so by then the position is
        // beyond 2000 ms.
        waitFor { !videoView.isPlaying }
        assertTrue(videoView.currentPosition > 2000)

        val preview = act.run(R.id.tvSave)
        assertEquals("cutVideo", preview.getStringExtra("video_type"))
        // The cut file lasts 2 s within 0.2 s.
        assertEquals(2.0, duration(preview.getStringExtra("video_path")!!), 0.2)
    }

    @Test
    fun videoToGifReusesExtractedFramesAndMakesAGif() {
        val media = video()
        // Three empty files are placed in the temp image folder named after the media id. The
        // frame list must show them instead of extracting new frames.
        val frames = File(SavePathUtils.getTempImgPath(RuntimeEnvironment.getApplication(), media.id.toString()))
        repeat(3) { File(frames, "00$it.jpg").writeText("") }
        val act = tool(Video2GifAct::class.java, media)
        assertEquals(3, act.findViewById<RecyclerView>(R.id.recylerview).adapter!!.itemCount)

        val preview = act.run(R.id.save2gif)
        assertEquals(GifPreViewActivity::class.java.name, preview.component!!.className)
        val gif = preview.getStringExtra("gif_url")!!
        // The output is a gif that still lasts the clip's 5 s within 0.3 s.
        assertEquals("gif", probe(gif, "-show_entries stream=codec_name -of csv=p=0"))
        assertEquals(5.0, duration(gif), 0.3)
    }

    @Test
    fun extractSoundLeavesTheVideoWithoutAudio() {
        val preview = tool(VideoExtractSoundAct::class.java, video()).run(R.id.next)
        assertEquals("extractVideo", preview.getStringExtra("video_type"))
        // ffprobe prints one line per stream, so a single video line means the audio stream is
        // gone.
        assertEquals("video", probe(preview.getStringExtra("video_path")!!, "-show_entries stream=codec_type -of csv=p=0"))
    }

    @Test
    fun reverseTurnsTheFramesAround() {
        // fades in from black: reversed, it starts bright and ends dark
        val preview = tool(VideoReverseAct::class.java, video("color=c=white:s=64x64:r=10:d=2,fade=t=in:st=0:d=2")).run(R.id.next)
        val out = preview.getStringExtra("video_path")!!
        // signalstats reports each frame's average luma (YAVG). The first frame must be above 200
        // and the last below 50.
        val luma = ProcessBuilder("ffprobe", "-v", "error", "-f", "lavfi", "-i", "movie=$out,signalstats",
            "-show_entries", "frame_tags=lavfi.signalstats.YAVG", "-of", "csv=p=0").start().inputStream.bufferedReader().readLines().map { it.toDouble() }
        assertTrue(luma.first() > 200 && luma.last() < 50)
    }

    @Test
    fun anFfmpegErrorClosesTheLoadingDialog() {
        // The path does not exist, so the ffmpeg run fails.
        val act = tool(VideoExtractSoundAct::class.java, LocalMedia().apply { path = "/nothing.mp4"; androidQToPath = path; id = 1; duration = 5000 })
        act.findViewById<View>(R.id.next).performClick()
        // The loading dialog must first appear and then close, with no preview started.
        waitFor { act.getLoadingDialog().isShowing }
        waitFor { !act.getLoadingDialog().isShowing }
        assertEquals(null, shadowOf(act).peekNextStartedActivity())
    }

    @Test
    fun aToolLeftWhileFfmpegRunsOpensNothingWhenItEnds() {
        val controller = toolController(VideoExtractSoundAct::class.java, video())
        val act = controller.get()
        act.findViewById<View>(R.id.next).performClick()
        // The tool is destroyed while ffmpeg is still running.
        controller.pause().stop().destroy()
        val saved = File(SavePathUtils.getSavePath(act, "extractVideo")).parentFile!!
        // Waits for a file in the save folder and for no child processes, which together mean
        // ffmpeg has exited.
        waitFor { saved.list()?.isNotEmpty() == true && ProcessHandle.current().children().count() == 0L }
        // The sleep lets the completion callback post its work, and the idle runs it. Nothing may
        // be started for the destroyed tool.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(act).peekNextStartedActivity())
    }

    @Test
    fun previewsSaveToTheAlbumCloseTheToolAndCount() {
        val media = video()
        val tool = tool(VideoReverseAct::class.java, media)
        // A second tool that is already destroyed must not be finished by the save; only the live
        // tool is.
        val closedTool = toolController(VideoReverseAct::class.java, media).pause().stop().destroy().get()
        val preview = Robolectric.buildActivity(VideoPreViewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), VideoPreViewActivity::class.java)
            .putExtra("video_path", media.path).putExtra("video_type", "reverseVideo")).setup().get()
        waitFor { preview.findViewById<VideoView>(R.id.videoView).isPlaying }
        preview.findViewById<View>(R.id.saveButton).performClick()
        // Saving finishes both the preview and the live reverse tool.
        assertTrue(preview.isFinishing && tool.isFinishing)
        assertFalse(closedTool.isFinishing)
        // The album gets one entry of type video/mp4, and its file has the same byte length as the
        // source.
        assertEquals("video/mp4", album.entries.single().first.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(File(media.path).length(), album.entries.single().second.length())
        // Each save raises the count stored under reverse, here to 1.
        assertEquals(1, Hawk.get<MemberController>("reverse").count)

        val gif = tmp.newFile("a.gif").path
        // A 1 s, 64x48 gif for the gif preview.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48:rate=5:duration=1", gif)
        val gifPreview = Robolectric.buildActivity(GifPreViewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), GifPreViewActivity::class.java)
            .putExtra("gif_url", gif)).setup().get()
        waitFor { gifPreview.findViewById<android.widget.ImageView>(R.id.gifImage).drawable != null }
        gifPreview.findViewById<View>(R.id.saveButton).performClick()
        assertTrue(gifPreview.isFinishing)
        // The gif becomes the latest album entry, typed image/gif.
        assertEquals("image/gif", album.entries.last().first.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }
}
