package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of a frame: its title and thumbnail, selected by a click.
 */
public class FrameViewHolder extends DefaultViewHolder {

    @Keep
    public FrameViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
