package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Strings of the story SDK, under the names its classes read them by; each holds its own name.
 */
public final class StringIds {
    public static final int rotate_left = R.string.imp_rotate_left;
    public static final int rotate_right = R.string.imp_rotate_right;
    public static final int flip_vertical = R.string.imp_flip_vertical;
    public static final int flip_horizontal = R.string.imp_flip_horizontal;
}
