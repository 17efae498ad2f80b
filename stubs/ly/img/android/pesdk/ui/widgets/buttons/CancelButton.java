// Stands in for the IMG.LY PhotoEditor SDK's CancelButton (ly.img.android.pesdk.ui.widgets.buttons), which is not served:
// the button that discards the open tool's changes.
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CancelButton extends ImageButton {
    public CancelButton(Context context) {
        super(context);
    }

    public CancelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
