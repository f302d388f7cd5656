/*
 * Lists the platforms PlatformResolver scans; array order decides which wins when several keywords
 * occur in one URL.
 */
package app.parse;

import com.lanletec.watermark.parse.Platform;

public class SupportedPlatforms {
    public static final Platform[] platforms = new Platform[]{
            Platform.DOUYIN,
            Platform.KUAISHOU,
            Platform.XIGUA,
            Platform.WEISHI
    };
}
