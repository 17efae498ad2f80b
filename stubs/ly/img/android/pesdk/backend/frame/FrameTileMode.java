// Stands in for the IMG.LY PhotoEditor SDK's FrameTileMode (ly.img.android.pesdk.backend.frame), which is not
// served: how the middle image of a frame side fills its length.
package ly.img.android.pesdk.backend.frame;

public enum FrameTileMode {
    Repeat, Stretch
}
