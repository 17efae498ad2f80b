package brushresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's brush tool: its titles and labels.
 */
public final class BrushLabels {
    private BrushLabels() {}

    public static final int toolTitle = R.string.imgly_brush_tool_title;
    public static final int brushTitle = R.string.imgly_brush_title;
    public static final int brushColorTitle = R.string.imgly_brush_color_title;
    public static final int brushColor = R.string.imgly_brush_color;
    public static final int label_bring_to_front = R.string.imgly_brush_bring_to_front;
    public static final int label_delete = R.string.imgly_brush_delete;
    public static final int label_hardness = R.string.imgly_brush_hardness;
    public static final int label_size = R.string.imgly_brush_size;
}
