// Stands in for the IMG.LY PhotoEditor SDK's ToolContainer (ly.img.android.pesdk.ui.widgets), which is not served:
// the container the open tool panel's view is put into.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

public class ToolContainer extends FrameLayout {
    public ToolContainer(Context context) {
        super(context);
    }

    public ToolContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the open tool's panel (the top of the editor's tool stack) once the container is in the editor's window, and
     * follows the tool stack (UiStateMenu's enter and leave events) while it is there.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() == 0) {
            try {
                StateHandler stateHandler = StateHandler.findInContext(getContext());
                stateHandler.getStateModel(UiStateMenu.class).currentPanel().attach(this);
                stateHandler.registerListener(this);
            } catch (StateHandler.StateHandlerNotFoundException e) {
                Log.e("IMGLY", "No editor for the tool container", e);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            StateHandler.findInContext(getContext()).unregisterListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            Log.e("IMGLY", "No editor for the tool container", e);
        }
        super.onDetachedFromWindow();
    }

    /** A tool was entered or left: the panel now on top of the tool stack is shown, if it is not yet. */
    void showCurrentPanel(UiStateMenu menuState) {
        AbstractToolPanel panel = menuState.currentPanel();
        if (!panel.isAttached()) {
            panel.attach(this);
        }
    }
}
