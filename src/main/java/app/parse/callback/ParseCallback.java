package app.parse.callback;

import com.lanletec.watermark.parse.error.ParseError;

/**
 * At most one method is called per parse.
 */
public interface ParseCallback {
    void onSuccess(String url);

    void onError(ParseError error);
}
