/*
 * Holds one drawable id per focus mode, using the same five field names as the mode labels in
 * FocusLabels, so each mode's icon and label pair by name.
 */
package focusui;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the focus tool's mode icons (placeholder art).
 */
public final class FocusModeImageRes {
    private FocusModeImageRes() {}

    public static final int noFocus = R.drawable.imgly_focus_mode_none;
    public static final int radial = R.drawable.imgly_focus_mode_radial;
    public static final int mirrored = R.drawable.imgly_focus_mode_mirrored;
    public static final int linear = R.drawable.imgly_focus_mode_linear;
    public static final int gaussian = R.drawable.imgly_focus_mode_gaussian;
}
