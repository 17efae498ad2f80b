// Stands in for the IMG.LY PhotoEditor SDK's ProgressView (ly.img.android.pesdk.ui.widgets), which is not served:
// the view that covers the editor while it loads or exports.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProgressView extends FrameLayout {
    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
