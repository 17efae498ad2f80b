// Stands in for a colour id holder of the IMG.LY SDK (ly.img.android), which is not served; its short names are the
// ones the callers use: the colours of the snapping guides.
package ly.img.android;

import com.ethiotelecom.androidsync.R;

public final class f_2 {
    private f_2() {}

    /** Box drawn while a rotation snaps. */
    public static final int b = R.color.imgly_snap_rotation_box_color;
    /** Horizontal and vertical guide lines. */
    public static final int c = R.color.imgly_snap_horizontal_color;
    /** Rotation guide line. */
    public static final int d = R.color.imgly_snap_rotation_color;
}
