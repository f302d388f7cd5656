package app.parse.strategy;

import app.parse.ParseStrategy;
import app.parse.VideoParser;
import app.parse.callback.ParseCallback;
import app.parse.callback.UrlRewriter;

/**
 * <pre>
 *     desc   : 添加 "http:" 前缀解析策略
 * </pre>
 */
public class SchemeFixParser implements ParseStrategy {

    @Override
    public boolean parseWithRewriter(String html, ParseCallback callback, UrlRewriter rewriter) {
        return VideoParser.parseVideo(this, html, callback, rewriter);
    }

    @Override
    public boolean parse(String html, ParseCallback callback) {
        UrlRewriter rewriter = new UrlRewriter() {
            @Override
            public String rewrite(String src) {
                return "http:" + src;
            }
        };
        return parseWithRewriter(html, callback, rewriter);
    }

}
