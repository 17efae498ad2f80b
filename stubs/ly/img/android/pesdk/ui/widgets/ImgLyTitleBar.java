// Stands in for the IMG.LY PhotoEditor SDK's ImgLyTitleBar (ly.img.android.pesdk.ui.widgets), which is not served:
// the editor's title bar above the preview.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ImgLyTitleBar extends FrameLayout {
    public ImgLyTitleBar(Context context) {
        super(context);
    }

    public ImgLyTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
