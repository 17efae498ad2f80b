// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Sunset" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetSunset extends DuotoneFilterAsset {
    public DuotoneFilterAssetSunset() {
        super("imgly_duotone_sunset", 0xFF000000 | 0xFFA5E8, 0xFF000000 | 0x115923);
    }
}
