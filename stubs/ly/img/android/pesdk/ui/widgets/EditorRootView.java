// Stands in for the IMG.LY PhotoEditor SDK's EditorRootView (ly.img.android.pesdk.ui.widgets), which is not served:
// the root view of the editor's layout, holding the preview and the tool panels.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EditorRootView extends FrameLayout {
    public EditorRootView(Context context) {
        super(context);
    }

    public EditorRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
