// Stands in for the IMG.LY PhotoEditor SDK's UriHelper (ly.img.android.pesdk.utils), which is not served: collects
// the uris that settings write and frees the editor's own temporary files among them.
package ly.img.android.pesdk.utils;

import android.net.Uri;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import ly.img.android.AppContext;

public final class UriHelper {
    private static Set<String> collector;

    private UriHelper() {}

    public static synchronized void setUriCollector(Set<String> uris) {
        collector = uris;
    }

    /** Remembers a uri written while a collector is set. */
    public static synchronized void collect(Uri uri) {
        if (collector != null && uri != null) collector.add(uri.toString());
    }

    /** Deletes the files behind the uris that lie in the app's cache folder; other uris are left alone. */
    public static void releaseUris(Set<String> uris) {
        String cache = AppContext.getAppContext().getCacheDir().getAbsolutePath();
        for (String value : uris) {
            Uri uri = Uri.parse(value);
            String path = uri.getPath();
            if ("file".equals(uri.getScheme()) && path != null && path.startsWith(cache)) {
                //noinspection ResultOfMethodCallIgnored
                new File(path).delete();
            }
        }
    }

    /** Frees one uri after use: deleted when it is an editor temporary file in the cache folder. */
    public static void dispose(Uri uri) {
        releaseUris(Collections.singleton(uri.toString()));
    }
}
