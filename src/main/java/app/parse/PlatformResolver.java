/*
 * Maps a URL to a parser or a platform name by scanning SupportedPlatforms in order and taking the
 * first platform whose keyword occurs anywhere in the URL. Null means no platform matched.
 */
package app.parse;

import com.lanletec.watermark.parse.Platform;

public class PlatformResolver {

    public ParseStrategy findParser(String url) {
        for (Platform p : SupportedPlatforms.platforms) {
            if (matches(url, p)) return p.getParser();
        }
        return null;
    }

    public final boolean matches(String url, Platform p) {
        return url.contains(p.getKeyword());
    }

    public String findPlatformName(String url) {
        for (Platform p : SupportedPlatforms.platforms) {
            if (matches(url, p)) return p.getPlatformName();
        }
        return null;
    }

}
