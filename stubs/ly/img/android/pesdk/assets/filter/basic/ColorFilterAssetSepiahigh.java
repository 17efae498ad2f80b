// Stands in for the IMG.LY PhotoEditor SDK's basic filter pack (ly.img.android.pesdk.assets.filter.basic), which is
// not served: the "Sepiahigh" colour filter, a lookup table of 4 x 4 tiles of 16 px whose image is a placeholder
// (res/drawable-nodpi/imgly_lut_sepiahigh.png).
package ly.img.android.pesdk.assets.filter.basic;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset;

public class ColorFilterAssetSepiahigh extends LutColorFilterAsset {
    public ColorFilterAssetSepiahigh() {
        super("imgly_lut_sepiahigh", ImageSource.create(R.drawable.imgly_lut_sepiahigh), 4, 4, 64);
    }
}
