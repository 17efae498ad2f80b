// Stands in for the IMG.LY PhotoEditor SDK's ToolContainer (ly.img.android.pesdk.ui.widgets), which is not served:
// the container the open tool panel's view is put into.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public class ToolContainer extends FrameLayout {
    public ToolContainer(Context context) {
        super(context);
    }

    public ToolContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the open tool's panel (the top of the editor's tool stack) once the container is in the editor's window. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() == 0) {
            try {
                StateHandler.findInContext(getContext()).getStateModel(UiStateMenu.class).currentPanel().attach(this);
            } catch (StateHandler.StateHandlerNotFoundException e) {
                Log.e("IMGLY", "No editor for the tool container", e);
            }
        }
    }
}
