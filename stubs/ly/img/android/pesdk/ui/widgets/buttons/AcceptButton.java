// Stands in for the IMG.LY PhotoEditor SDK's AcceptButton (ly.img.android.pesdk.ui.widgets.buttons), which is not served:
// the button that accepts the open tool's changes.
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AcceptButton extends ImageButton {
    public AcceptButton(Context context) {
        super(context);
    }

    public AcceptButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
