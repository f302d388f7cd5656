/*
 * Robolectric tests of the video-page parsing: the rewrite of each strategy, VideoParser's
 * missing-tag and redirect branches against a local PageServer, PlatformResolver's keyword
 * matching and checkUrl's link extraction. The one shared callback appends to a list that
 * assertions compare and clear between steps.
 */
package app.parse

import app.parse.callback.ParseCallback
import app.parse.strategy.HttpPrefixParser
import app.parse.strategy.PlainVideoParser
import app.parse.strategy.PlayWmStripParser
import com.lanletec.watermark.PageServer
import com.lanletec.watermark.ext.checkUrl
import com.lanletec.watermark.parse.Platform
import com.lanletec.watermark.parse.error.ParseError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParseTest {
    /**
     * Success urls and error names both land here in call order, so one list checks a sequence of
     * parses.
     */
    private val results = mutableListOf<String>()
    private val callback = object : ParseCallback {
        override fun onSuccess(url: String) {
            results += url
        }

        override fun onError(error: ParseError) {
            results += error.name
        }
    }

    /**
     * A minimal page holding one video tag with src, or no tag when src is null; an empty src
     * still produces a tag.
     */
    private fun page(src: String?) = "<html><body>" + (src?.let { "<video src=\"$it\"></video>" } ?: "") + "</body></html>"

    // Nothing listens on port 1: the redirect check finds none and keeps the address.
    @Test
    fun eachStrategyRewritesTheVideoSrcItsOwnWay() {
        // The playwm segment of the path becomes play.
        assertTrue(PlayWmStripParser().parse(page("http://127.0.0.1:1/aweme/playwm/?id=1"), callback))
        // A scheme-relative src gains the http: prefix.
        assertTrue(HttpPrefixParser().parse(page("//127.0.0.1:1/x.mp4"), callback))
        // The plain strategy keeps even a playwm file name unchanged.
        assertTrue(PlainVideoParser().parse(page("http://127.0.0.1:1/playwm.mp4"), callback))
        assertEquals(
            listOf("http://127.0.0.1:1/aweme/play/?id=1", "http://127.0.0.1:1/x.mp4", "http://127.0.0.1:1/playwm.mp4"),
            results
        )
    }

    @Test
    fun videoParserBranches() {
        // A page with no video tag and a tag with an empty src both report VIDEO_TAG_NULL and
        // return false.
        assertFalse(VideoParser.parseVideo(PlainVideoParser(), page(null), callback, null))
        assertEquals(listOf("VIDEO_TAG_NULL"), results)
        results.clear()
        assertFalse(VideoParser.parseVideo(PlainVideoParser(), page(""), callback, null))
        assertEquals(listOf("VIDEO_TAG_NULL"), results)
        results.clear()

        // The server's /douyin/play/1.mp4 redirects to /files/1.mp4, so the parser reports the
        // target; an address that answers 404 is kept as given.
        PageServer().use { pages ->
            assertTrue(VideoParser.parseVideo(PlainVideoParser(), page("${pages.base}/douyin/play/1.mp4"), callback, null))
            assertTrue(VideoParser.parseVideo(PlainVideoParser(), page("${pages.base}/files/gone.mp4"), callback, null))
            assertEquals(listOf("${pages.base}/files/1.mp4", "${pages.base}/files/gone.mp4"), results)
        }
    }

    @Test
    fun platformsMatchByKeywordInTheirOrder() {
        // Matching is a case-sensitive substring search in enum order: a kuaishou host with douyin
        // in its query resolves to DOUYIN, which is declared first, and an upper-case host matches
        // nothing.
        val resolver = PlatformResolver()
        assertSame(Platform.DOUYIN.parser, resolver.findParser("https://v.douyin.com/abc/"))
        assertEquals("快手", resolver.findPlatformName("https://v.kuaishou.com/abc"))
        assertEquals("抖音", resolver.findPlatformName("https://kuaishou.example/?from=douyin"))
        assertNull(resolver.findParser("https://V.DOUYIN.COM/abc/"))
        assertNull(resolver.findPlatformName("https://www.example.com/video"))
    }

    @Test
    fun checkUrlTakesTheFirstLink() {
        // Only the first link is taken, with its trailing slash and without the text after it;
        // text without any link gives an empty string.
        assertEquals("https://v.douyin.com/abc/", "复制打开抖音 https://v.douyin.com/abc/ 看视频 http://b.com/x".checkUrl())
        assertEquals("", "没有链接".checkUrl())
    }
}
