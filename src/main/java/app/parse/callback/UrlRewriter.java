/*
 * Maps a video element's src to the URL that VideoParser then resolves.
 */
package app.parse.callback;

public interface UrlRewriter {
    String rewrite(String src);
}
