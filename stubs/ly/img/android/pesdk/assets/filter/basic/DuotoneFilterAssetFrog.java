// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Frog" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetFrog extends DuotoneFilterAsset {
    public DuotoneFilterAssetFrog() {
        super("imgly_duotone_frog", 0xFF000000 | 0xA5FFFF, 0xFF000000 | 0x591111);
    }
}
