package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of a font, titled with its name: its title and thumbnail, selected by a click.
 */
public class FontViewHolder extends DefaultViewHolder {

    @Keep
    public FontViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
