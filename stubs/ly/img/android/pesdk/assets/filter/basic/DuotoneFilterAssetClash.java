// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Clash" duotone filter, its light and dark colours placeholders that tell the filters apart.
package ly.img.android.pesdk.assets.filter.basic;

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset;

public class DuotoneFilterAssetClash extends DuotoneFilterAsset {
    public DuotoneFilterAssetClash() {
        super("imgly_duotone_clash", 0xFF000000 | 0xFFE8A5, 0xFF000000 | 0x112359);
    }
}
