/*
 * Declares bitmap loading from URIs: decode returns a bitmap directly, load reports a bitmap or
 * error through LoadCallback, and loadAll runs a list on an executor, reporting failures to
 * ErrorCallback.
 */
package app.media4;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.ExecutorService;

public interface ThumbnailLoader
{
    Bitmap decode(Uri uri);

    void load(Uri uri, LoadCallback callback);

    void loadAll(List<Uri> uris, ExecutorService executor, ErrorCallback callback);

    public interface ErrorCallback {
        void onError(Throwable error);
    }

    public interface LoadCallback {
        void onLoaded(Uri uri, Bitmap bitmap, Throwable error);
    }
}
