package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of an overlay blend mode: its title and thumbnail, selected by a click.
 */
public class BlendModeViewHolder extends DefaultViewHolder {

    @Keep
    public BlendModeViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
