package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of an overlay: its title and thumbnail, selected by a click.
 */
public class OverlayViewHolder extends DefaultViewHolder {

    /** Whether the "no overlay" row shows the photo without an overlay (its own row layout) instead of a plain row. */
    public static boolean SHOW_PREVIEW_IMAGE_ON_NONE_OVERLAY_ITEM = true;

    @Keep
    public OverlayViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
