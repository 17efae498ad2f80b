package frameui;

import com.ethiotelecom.androidsync.R;

/**
 * Row layouts of the photo editor's frame tool lists (each kind of row its own layout).
 */
public final class FrameViewType {
    private FrameViewType() {}

    public static final int frameItem = R.layout.imgly_list_item_frame;
    public static final int frameNoneItem = R.layout.imgly_list_item_frame_none;
}
