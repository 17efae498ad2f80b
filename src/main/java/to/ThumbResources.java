package to;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the photo editor's focus tool: the thumbs FocusUILayer draws at the focus centre
 * and on its edges.
 */
public final class ThumbResources {
    private ThumbResources() {}

    public static final int CENTER = R.drawable.imgly_focus_center_thumb;
    public static final int EDGE = R.drawable.imgly_focus_edge_thumb;
}
