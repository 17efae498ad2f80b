package spriteduration;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's spriteduration tool: its titles and labels.
 */
public final class SpriteDurationLabels {
    private SpriteDurationLabels() {}

    public static final int spriteDurationTitle = R.string.imgly_sprite_duration_title;
}
