// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Lenin" colour filter, a lookup table of 4 x 4 tiles of 16 px whose image is a placeholder
// (res/drawable-nodpi/imgly_lut_lenin.png).
package ly.img.android.pesdk.assets.filter.basic;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset;

public class ColorFilterAssetLenin extends LutColorFilterAsset {
    public ColorFilterAssetLenin() {
        super("imgly_lut_lenin", ImageSource.create(R.drawable.imgly_lut_lenin), 4, 4, 64);
    }
}
