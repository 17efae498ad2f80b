// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Plum" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetPlum extends DuotoneFilterAsset {
    public DuotoneFilterAssetPlum() {
        super("imgly_duotone_plum", 0xFF000000 | 0xD2A5FF, 0xFF000000 | 0x355911);
    }
}
