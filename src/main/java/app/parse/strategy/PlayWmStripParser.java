/*
 * parse replaces every "playwm" in the video src with "play" before redirects are resolved, so
 * ".../playwm/?v=1" becomes ".../play/?v=1". A src without "playwm" passes through unchanged.
 * parseWithRewriter uses the caller's rewriter instead.
 */
package app.parse.strategy;

import app.parse.ParseStrategy;
import app.parse.VideoParser;
import app.parse.callback.ParseCallback;
import app.parse.callback.UrlRewriter;

/**
 * <pre>
 *     desc   : playwm 转播放地址解析策略
 * </pre>
 */
public class PlayWmStripParser implements ParseStrategy {

    @Override
    public boolean parseWithRewriter(String html, ParseCallback callback, UrlRewriter rewriter) {
        return VideoParser.parseVideo(this, html, callback, rewriter);
    }

    @Override
    public boolean parse(String html, ParseCallback callback) {
        UrlRewriter rewriter = new UrlRewriter() {
            @Override
            public String rewrite(String src) {
                return src.replace("playwm", "play");
            }
        };
        return parseWithRewriter(html, callback, rewriter);
    }

}
