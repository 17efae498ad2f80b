// Stands in for the IMG.LY PhotoEditor SDK's AssetResolver (ly.img.android.pesdk.backend.model), which is not
// served: a parcelable that turns a temporary asset's data back into an asset.
package ly.img.android.pesdk.backend.model;

import android.os.Parcelable;

import java.util.Map;

public interface AssetResolver<T> extends Parcelable {
    AssetResolver<?> resolve(Map<String, String> data);
}
