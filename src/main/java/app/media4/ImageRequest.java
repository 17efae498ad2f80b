/*
 * Pairs an image URL with an index and a cached flag. Only url and index have getters; the flag
 * appears only in toString.
 */
package app.media4;

import com.altarel.util.URL;

public final class ImageRequest {
    private URL url;
    private int index;
    private boolean cached;

    public ImageRequest(URL url, int index, boolean cached) {
        this.url = url;
        this.index = index;
        this.cached = cached;
    }

    public int getIndex() {
        return index;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "{" + url + ", " + index + ", " + cached + "}";
    }
}
