/*
 * Holds the build-generated string ids for the frame tool's titles, its three option labels and
 * the to-front action.
 */
package frameresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's frame tool: its titles and labels.
 */
public final class FrameLabels {
    private FrameLabels() {}

    public static final int toolTitle = R.string.imgly_frame_tool_title;
    public static final int frameTitle = R.string.imgly_frame_title;
    public static final int frameReplacementTitle = R.string.imgly_frame_replacement_title;
    /**
     * The option fields are named by position, while their resources name the action: first is
     * replace, second is width, third is opacity.
     */
    public static final int firstOptionLabel = R.string.imgly_frame_option_replace;
    public static final int secondOptionLabel = R.string.imgly_frame_option_width;
    public static final int thirdOptionLabel = R.string.imgly_frame_option_opacity;
    public static final int toFrontLabel = R.string.imgly_frame_to_front;
}
