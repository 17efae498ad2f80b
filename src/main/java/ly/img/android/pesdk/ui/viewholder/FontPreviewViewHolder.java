package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of a font preview: its title and thumbnail, selected by a click.
 */
public class FontPreviewViewHolder extends DefaultViewHolder {

    @Keep
    public FontPreviewViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
