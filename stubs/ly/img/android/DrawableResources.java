// Stands in for the IMG.LY SDK's drawable holder (ly.img.android), which is not served: the drawables its
// render operations load.
package ly.img.android;

public final class DrawableResources {
    private DrawableResources() {}

    /** A fully transparent image, the neutral layer of the layer combination. */
    public static final int transparentIdentity = com.ethiotelecom.androidsync.R.drawable.imgly_transparent_identity;
}
