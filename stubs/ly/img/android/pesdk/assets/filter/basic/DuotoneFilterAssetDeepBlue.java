// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "DeepBlue" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetDeepBlue extends DuotoneFilterAsset {
    public DuotoneFilterAssetDeepBlue() {
        super("imgly_duotone_deepblue", 0xFF000000 | 0xD2FFA5, 0xFF000000 | 0x351159);
    }
}
