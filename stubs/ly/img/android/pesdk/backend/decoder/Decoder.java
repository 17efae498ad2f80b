// Stands in for the IMG.LY PhotoEditor SDK's decoder base (ly.img.android.pesdk.backend.decoder.Decoder), which is not
// served: the member the editor calls, naming a resource by its android.resource Uri.
package ly.img.android.pesdk.backend.decoder;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;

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
}
