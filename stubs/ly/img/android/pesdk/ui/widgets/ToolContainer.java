// Stands in for the IMG.LY PhotoEditor SDK's ToolContainer (ly.img.android.pesdk.ui.widgets), which is not served:
// the container the open tool panel's view is put into.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ToolContainer extends FrameLayout {
    public ToolContainer(Context context) {
        super(context);
    }

    public ToolContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
