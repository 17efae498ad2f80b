package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of a palette colour, its swatch as the thumbnail: its title and thumbnail, selected by a click.
 */
public class ColorViewHolder extends DefaultViewHolder {

    @Keep
    public ColorViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
