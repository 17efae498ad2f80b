// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Pale" colour filter, a lookup table of 4 x 4 tiles of 16 px whose image is a placeholder
// (res/drawable-nodpi/imgly_lut_pale.png).
package ly.img.android.pesdk.assets.filter.basic;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset;

public class ColorFilterAssetPale extends LutColorFilterAsset {
    public ColorFilterAssetPale() {
        super("imgly_lut_pale", ImageSource.create(R.drawable.imgly_lut_pale), 4, 4, 64);
    }
}
