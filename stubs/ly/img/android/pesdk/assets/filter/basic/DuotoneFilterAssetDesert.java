// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Desert" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetDesert extends DuotoneFilterAsset {
    public DuotoneFilterAssetDesert() {
        super("imgly_duotone_desert", 0xFF000000 | 0xA5FFBC, 0xFF000000 | 0x591147);
    }
}
