// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Peach" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetPeach extends DuotoneFilterAsset {
    public DuotoneFilterAssetPeach() {
        super("imgly_duotone_peach", 0xFF000000 | 0xA5BCFF, 0xFF000000 | 0x594711);
    }
}
