/*
 * Turns page HTML into a video URL, reports to the callback and returns whether it succeeded.
 */
package app.parse;

import app.parse.callback.ParseCallback;
import app.parse.callback.UrlRewriter;

public interface ParseStrategy {

    boolean parseWithRewriter(String html, ParseCallback callback, UrlRewriter rewriter);

    boolean parse(String html, ParseCallback callback);
}
