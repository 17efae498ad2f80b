// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Breezy" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetBreezy extends DuotoneFilterAsset {
    public DuotoneFilterAssetBreezy() {
        super("imgly_duotone_breezy", 0xFF000000 | 0xFFA5A5, 0xFF000000 | 0x115959);
    }
}
