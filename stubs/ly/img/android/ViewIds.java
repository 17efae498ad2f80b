// Stands in for the IMG.LY SDK's view id holder (ly.img.android), which is not served: the ids its views use.
package ly.img.android;

public final class ViewIds {
    private ViewIds() {}

    public static final int glGroundView = com.ethiotelecom.androidsync.R.id.imgly_gl_ground_view;
}
