// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Settled" colour filter, a lookup table of 4 x 4 tiles of 16 px whose image is a placeholder
// (res/drawable-nodpi/imgly_lut_settled.png).
package ly.img.android.pesdk.assets.filter.basic;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset;

public class ColorFilterAssetSettled extends LutColorFilterAsset {
    public ColorFilterAssetSettled() {
        super("imgly_lut_settled", ImageSource.create(R.drawable.imgly_lut_settled), 4, 4, 64);
    }
}
