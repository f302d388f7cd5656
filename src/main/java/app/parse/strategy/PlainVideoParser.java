/*
 * parse passes no rewriter, so VideoParser resolves the video src exactly as it appears in the
 * page. parseWithRewriter still applies any rewriter a caller supplies.
 */
package app.parse.strategy;

import app.parse.ParseStrategy;
import app.parse.VideoParser;
import app.parse.callback.ParseCallback;
import app.parse.callback.UrlRewriter;

/**
 * <pre>
 *     desc   : 简单视频标签解析策略
 *     track  : 不需要任何处理，直接使用 video 标签的 src 属性即可。
 * </pre>
 */
public class PlainVideoParser implements ParseStrategy {

    @Override
    public boolean parseWithRewriter(String html, ParseCallback callback, UrlRewriter rewriter) {
        return VideoParser.parseVideo(this, html, callback, rewriter);
    }

    @Override
    public boolean parse(String html, ParseCallback callback) {
        // A null rewriter makes VideoParser use src unchanged.
        return parseWithRewriter(html, callback, null);
    }
}
