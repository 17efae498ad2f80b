package adjustmentresources;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's adjustment tool: its titles and labels.
 */
public final class AdjustmentLabels {
    private AdjustmentLabels() {}

    public static final int toolTitle = R.string.imgly_adjustment_tool_title;
    public static final int adjustmentTitle = R.string.imgly_adjustment_title;
}
