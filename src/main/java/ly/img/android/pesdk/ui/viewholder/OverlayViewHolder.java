package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of an overlay: its title and thumbnail, selected by a click.
 */
public class OverlayViewHolder extends DefaultViewHolder {

    @Keep
    public OverlayViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
