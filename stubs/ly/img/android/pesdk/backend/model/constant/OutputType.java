// Stands in for the IMG.LY PhotoEditor SDK's OutputType (ly.img.android.pesdk.backend.model.constant), which is
// not served: where the output goes.
package ly.img.android.pesdk.backend.model.constant;

public enum OutputType {
    TEMP, GALLERY_URI, USER_URI
}
