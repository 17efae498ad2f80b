package textdesignresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's text design tool.
 */
public final class StringResIds {
    private StringResIds() {}

    public static final int toolTitle = R.string.imgly_text_design_tool_title;
}
