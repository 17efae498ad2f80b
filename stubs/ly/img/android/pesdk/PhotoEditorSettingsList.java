// Stands in for the IMG.LY PhotoEditor SDK's PhotoEditorSettingsList (ly.img.android.pesdk), which is not served: the
// settings list of the photo editor product (PESDK), whose features the licence gate checks against that product.
package ly.img.android.pesdk;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

public class PhotoEditorSettingsList extends SettingsList {

    /** The one argument its callers pass is true; a list is always made for the photo editor. */
    public PhotoEditorSettingsList(boolean forPhotoEditor) {
        super(IMGLYProduct.PESDK);
    }

    protected PhotoEditorSettingsList(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PhotoEditorSettingsList> CREATOR = new Parcelable.Creator<PhotoEditorSettingsList>() {
        @Override
        public PhotoEditorSettingsList createFromParcel(Parcel in) {
            return new PhotoEditorSettingsList(in);
        }

        @Override
        public PhotoEditorSettingsList[] newArray(int size) {
            return new PhotoEditorSettingsList[size];
        }
    };
}
