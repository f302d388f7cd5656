/*
 * Drives the online-video screen against a local page server: a text with a link is typed and
 * extracted, and each test waits until the title bar offers saving before checking what the media
 * player was given or pressing save. Before each test, the media player is made to accept any
 * source and record it in played. The album provider is registered under the media store's
 * authority, so saved videos land in album.entries. Binding the downloader's service is answered
 * with one service built once per process. The clipboard test enters the link through the paste
 * dialog instead, and the last two tests follow the save button into a finished or a failed
 * download.
 */
package com.lanletec.watermark.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanletec.watermark.AlbumProvider
import com.lanletec.watermark.PageServer
import com.lanletec.watermark.R
import com.lanletec.watermark.ServerTest
import com.lanletec.watermark.bean.MemberController
import com.lanletec.watermark.customDialog
import com.lanletec.watermark.waitFor
import com.liulishuo.filedownloader.services.FileDownloadService
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OnlineVideoTest : ServerTest() {
    /**
     * Serves the pages and files the tests link to under pages.base; stopPages closes it after
     * each test.
     */
    private val pages = PageServer()
    /**
     * Every data source the media player is asked to open, in order; a test comparing it to a
     * one-element list also proves nothing else was played.
     */
    private val played = mutableListOf<DataSource>()
    private lateinit var album: AlbumProvider

    @Before
    fun devices() {
        // Each source is recorded and given 5000 ms of length and no preparation delay, so
        // whatever URL the activity plays is accepted.
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource -> played += source; ShadowMediaPlayer.MediaInfo(5000, 0) }
        album = Robolectric.setupContentProvider(AlbumProvider::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName(app, FileDownloadService.SeparateProcessService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(service, downloadService)
    }

    companion object {
        // FileDownloader keeps its connection to its service for the life of the process
        private val downloadService by lazy {
            Robolectric.buildService(FileDownloadService.SeparateProcessService::class.java).create().get().onBind(Intent())
        }
    }

    @After
    fun stopPages() = pages.close()

    private fun online() = Robolectric.buildActivity(OnlineVideoActivity::class.java).setup().get()

    /**
     * Types the text into the URL field and presses extract; apply returns the same activity so
     * the test can keep waiting on it.
     */
    private fun OnlineVideoActivity.extract(text: String) = apply {
        findViewById<EditText>(R.id.urlEdit).setText(text)
        findViewById<View>(R.id.extractTv).performClick()
    }

    /**
     * True once the title's right-hand button shows the save label; tests wait on this before
     * checking the player or pressing save.
     */
    private fun OnlineVideoActivity.saveOffered() = findViewById<TextView>(R.id.titleRightTv).text.toString() == "保存视频"

    @Test
    fun homeOpensItAndTextWithoutALinkIsRefused() {
        val main = Robolectric.buildActivity(MainAct::class.java).setup().get()
        main.findViewById<View>(R.id.start_online).performClick()
        // Pressing the home screen's online entry must start this activity.
        assertEquals(OnlineVideoActivity::class.java.name, shadowOf(main).nextStartedActivity!!.component!!.className)

        online().extract("快来看这个视频吧")
        assertEquals("未找到分享连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theServerFindsTheVideoAndItPlays() {
        // The link sits between other words, so extraction has to pick it out of the surrounding
        // text.
        val act = online().extract("看看 ${pages.base}/douyin/share/1 复制此链接")
        waitFor { act.saveOffered() }
        // Exactly one source was played: the page server's play URL for share 1, not the share
        // page itself.
        assertEquals(listOf(DataSource.toDataSource("${pages.base}/douyin/play/1.mp4")), played)
    }

    @Test
    fun whenTheServerFindsNothingTheAppParsesThePageItself() {
        val act = online().extract("${pages.base}/douyin/share/2")
        waitFor { act.saveOffered() }
        // For share 2 the player gets a file URL rather than a play URL.
        assertEquals(listOf(DataSource.toDataSource("${pages.base}/files/1.mp4")), played)
    }

    @Test
    fun aCopiedLinkOfAKnownPlatformIsOffered() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "${pages.base}/douyin/share/1"))
        val act = online()
        // Gaining window focus is what makes the activity look at the clipboard and raise the
        // dialog.
        act.onWindowFocusChanged(true)
        val dialog = customDialog(act)
        assertEquals("检测到您复制抖音链接，是否播放视频", dialog.requireView().findViewById<TextView>(R.id.msgTv).text.toString())
        dialog.requireView().findViewById<View>(R.id.sureTv).performClick()
        assertEquals("${pages.base}/douyin/share/1", act.findViewById<EditText>(R.id.urlEdit).text.toString())
        // Accepting moves the link into the URL field and leaves the clipboard holding empty text.
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
        waitFor { act.saveOffered() }
    }

    @Test
    fun savingDownloadsIntoTheAlbumCountsTheUseAndCloses() {
        val act = online().extract("${pages.base}/douyin/share/2")
        waitFor { act.saveOffered() }
        act.findViewById<View>(R.id.titleRightTv).performClick()
        // Saving ends with the activity finishing, so the wait covers the whole download.
        waitFor { act.isFinishing }
        // single() fails unless exactly one entry was inserted into the album.
        val (values, file) = album.entries.single()
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"))
        assertArrayEquals(pages.video, file.readBytes())
        // The successful save is counted once under the Hawk key extract.
        assertEquals(1, Hawk.get<MemberController>("extract").count)
        assertEquals("下载中100%", act.getLoadingDialog().findViewById<TextView>(R.id.loadingTv).text.toString())
    }

    @Test
    fun aFailedDownloadSaysSo() {
        val act = online().extract("${pages.base}/douyin/share/3")
        waitFor { act.saveOffered() }
        act.findViewById<View>(R.id.titleRightTv).performClick()
        // The download for share 3 fails; the toast is awaited because the activity does not
        // finish.
        waitFor { ShadowToast.getTextOfLatestToast() == "下载失败" }
        assertFalse(act.isFinishing)
        // A failed download stores no count and no album entry, and the activity stays open.
        assertFalse(Hawk.contains("extract"))
        assertTrue(album.entries.isEmpty())
    }
}
