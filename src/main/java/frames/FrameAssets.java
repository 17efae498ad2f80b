package frames;

import com.ethiotelecom.androidsync.R;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.DefaultImageSources;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.panels.item.FrameItem;

/**
 * The frames that the editor's frame tool offers, as list items: "none" first, then the frames of
 * app.assets.registry.FrameAssetRegistry (each item's id is its asset's id, its preview the frame's
 * top left corner).
 */
public final class FrameAssets {
    private FrameAssets() {}

    public static List<FrameItem> getAll() {
        List<FrameItem> items = new ArrayList<>();
        items.add(new FrameItem("imgly_frame_none", R.string.imgly_frame_name_none, ImageSource.create(DefaultImageSources.NONE)));
        items.add(new FrameItem("imgly_frame_dia", R.string.imgly_frame_name_dia, ImageSource.create(FrameImages.diaTopLeft)));
        items.add(new FrameItem("imgly_frame_art_decor", R.string.imgly_frame_name_art_decor, ImageSource.create(FrameImages.artDecorTopLeft)));
        items.add(new FrameItem("imgly_frame_black_passepartout", R.string.imgly_frame_name_black_passepartout, ImageSource.create(FrameImages.blackPassepartoutTopLeft)));
        items.add(new FrameItem("imgly_frame_wood_passepartout", R.string.imgly_frame_name_wood_passepartout, ImageSource.create(FrameImages.woodPassepartoutTopLeft)));
        return items;
    }
}
