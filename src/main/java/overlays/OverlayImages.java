package overlays;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the editor's overlay images, one per asset id of OverlayAssetRegistry.
 */
public final class OverlayImages {
    private OverlayImages() {}

    public static final int golden = R.drawable.imgly_overlay_golden;
    public static final int lightleak1 = R.drawable.imgly_overlay_lightleak1;
    public static final int rain = R.drawable.imgly_overlay_rain;
    public static final int mosaic = R.drawable.imgly_overlay_mosaic;
    public static final int paper = R.drawable.imgly_overlay_paper;
    public static final int vintage = R.drawable.imgly_overlay_vintage;
}
