// Stands in for the IMG.LY PhotoEditor SDK's decoder base (ly.img.android.pesdk.backend.decoder.Decoder), which is not
// served: the member the editor calls, naming a resource by its android.resource Uri.
package ly.img.android.pesdk.backend.decoder;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ly.img.android.AppContext;

public abstract class Decoder {
    /** android.resource://package/type/name of the resource. */
    public static Uri resourceToUri(Resources resources, int resourceId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resourceId))
                .appendPath(resources.getResourceTypeName(resourceId))
                .appendPath(resources.getResourceEntryName(resourceId))
                .build();
    }

    /** A stream of the content at uri; null for a null uri or when none can be opened. */
    public static InputStream getInputStream(Uri uri) {
        if (uri == null) return null;
        try {
            return AppContext.getAppContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException | SecurityException e) {
            return null;
        }
    }
}
