/*
 * Holds the shared step behind every strategy. Jsoup parses the HTML, and the src of a video
 * element passes through the optional rewriter and then resolveRedirect; the result or a
 * ParseError goes to the callback. Each failure path calls onError once and returns false, and
 * success calls onSuccess and returns true. A null callback only skips reporting.
 */
package app.parse;

import android.text.TextUtils;

import app.parse.callback.ParseCallback;
import app.parse.callback.UrlRewriter;

import com.lanletec.watermark.ext.CommonExtKt;
import com.lanletec.watermark.parse.error.ParseError;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 视频解析器
 */
public final class VideoParser {

    /**
     * 解析视频
     *
     * @param html     html内容
     * @param callback 回调
     * @param rewriter 地址重写器
     * @return 是否解析成功
     */
    public static boolean parseVideo(ParseStrategy strategy, String html, ParseCallback callback, UrlRewriter rewriter) {
        Element document = Jsoup.parse(html);
        if (document == null) {
            if (callback != null) {
                callback.onError(ParseError.HTML_CONTENT_NULL);
            }
            return false;
        }
        Elements video = document.select("video");
        if (video.isEmpty()) {
            if (callback != null) {
                callback.onError(ParseError.VIDEO_TAG_NULL);
            }
            return false;
        }
        // Elements.attr returns the value from the first matched element that has the attribute,
        // or "" when none does.
        String src = video.attr("src");
        // A video element without a src is no video either.
        if (TextUtils.isEmpty(src)) {
            if (callback != null) {
                callback.onError(ParseError.VIDEO_TAG_NULL);
            }
            return false;
        }
        // 地址重写
        String url = rewriter != null ? rewriter.rewrite(src) : src;
        // 重定向
        url = CommonExtKt.resolveRedirect(url);
        // Only the resolved URL is checked here, so an empty result from resolveRedirect is
        // reported as REDIRECT_URL_NULL.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onError(ParseError.REDIRECT_URL_NULL);
            }
            return false;
        }
        if (callback != null) {
            callback.onSuccess(url);
        }
        return true;
    }
}
