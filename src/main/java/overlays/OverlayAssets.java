package overlays;

import com.ethiotelecom.androidsync.R;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.DefaultImageSources;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.panels.item.OverlayItem;

/**
 * The overlays that the editor's overlay tool offers, as list items: "none" first, then the overlays
 * of app.assets.registry.OverlayAssetRegistry in the same order (each item's id is its asset's id,
 * its preview the overlay's image).
 */
public final class OverlayAssets {
    private OverlayAssets() {}

    public static List<OverlayItem> getAll() {
        List<OverlayItem> items = new ArrayList<>();
        items.add(new OverlayItem("imgly_overlay_none", R.string.imgly_overlay_name_none, ImageSource.create(DefaultImageSources.NONE)));
        items.add(new OverlayItem("imgly_overlay_golden", R.string.imgly_overlay_name_golden, ImageSource.create(OverlayImages.golden)));
        items.add(new OverlayItem("imgly_overlay_lightleak1", R.string.imgly_overlay_name_lightleak1, ImageSource.create(OverlayImages.lightleak1)));
        items.add(new OverlayItem("imgly_overlay_rain", R.string.imgly_overlay_name_rain, ImageSource.create(OverlayImages.rain)));
        items.add(new OverlayItem("imgly_overlay_mosaic", R.string.imgly_overlay_name_mosaic, ImageSource.create(OverlayImages.mosaic)));
        items.add(new OverlayItem("imgly_overlay_paper", R.string.imgly_overlay_name_paper, ImageSource.create(OverlayImages.paper)));
        items.add(new OverlayItem("imgly_overlay_vintage", R.string.imgly_overlay_name_vintage, ImageSource.create(OverlayImages.vintage)));
        return items;
    }
}
