package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The row of a folder of entries: its title and thumbnail, selected by a click.
 */
public class FolderViewHolder extends DefaultViewHolder {

    @Keep
    public FolderViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
