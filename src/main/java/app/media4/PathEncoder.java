package app.media4;

import java.io.UnsupportedEncodingException;

/**
 * The inverse of UrlDecoder: escapes a path or query value for a URL, spaces as '+'.
 */
public final class PathEncoder {
    public static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
