/*
 * Holds the build-generated string resource ids for the focus tool's texts as int constants that
 * callers read directly.
 */
package focusresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's focus tool: its titles and labels.
 */
public final class FocusLabels {
    private FocusLabels() {}

    public static final int toolTitle = R.string.imgly_focus_tool_title;
    public static final int focusTitle = R.string.imgly_focus_title;
    public static final int gaussian = R.string.imgly_focus_gaussian;
    public static final int linear = R.string.imgly_focus_linear;
    public static final int mirrored = R.string.imgly_focus_mirrored;
    /**
     * Named noFocus although its resource is imgly_focus_none; field and resource names need not
     * match.
     */
    public static final int noFocus = R.string.imgly_focus_none;
    public static final int radial = R.string.imgly_focus_radial;
}
