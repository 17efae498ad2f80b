// Stands in for the IMG.LY PhotoEditor SDK's FrameLayoutMode (ly.img.android.pesdk.backend.frame), which is not
// served: whether the side groups of a patch frame run between the top and bottom groups or the other way round.
package ly.img.android.pesdk.backend.frame;

public enum FrameLayoutMode {
    HorizontalInside, VerticalInside
}
