// Stands in for the IMG.LY PhotoEditor SDK's ImgLyTitleBar (ly.img.android.pesdk.ui.widgets), which is not served:
// the editor's title bar above the preview: a close button at its start and a save button at its end, which tell the
// editor's menu state (UiStateMenu.closeClicked / saveClicked).
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public class ImgLyTitleBar extends FrameLayout {
    public ImgLyTitleBar(Context context) {
        this(context, null);
    }

    public ImgLyTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        addButton("Close", Gravity.START, false);
        addButton("Save", Gravity.END, true);
    }

    private void addButton(String text, int gravity, boolean save) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(view -> {
            try {
                UiStateMenu menu = StateHandler.findInContext(getContext()).getStateModel(UiStateMenu.class);
                if (save) menu.saveClicked(); else menu.closeClicked();
            } catch (StateHandler.StateHandlerNotFoundException e) {
                Log.e("IMGLY", "No editor for the title bar", e);
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL));
    }
}
