// Stands in for the IMG.LY SDK's resource id holder (ly.img.android), which is not served: the colours of its
// UI elements.
package ly.img.android;

public final class ResourceIds {
    private ResourceIds() {}

    public static final int edgeColor = com.ethiotelecom.androidsync.R.color.imgly_edge_color;
    public static final int lineColor = com.ethiotelecom.androidsync.R.color.imgly_line_color;
}
