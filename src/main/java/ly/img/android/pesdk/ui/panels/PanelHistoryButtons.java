package ly.img.android.pesdk.ui.panels;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ethiotelecom.androidsync.R;

import ly.img.android.pesdk.backend.model.state.HistoryState;

/**
 * The undo and redo buttons of a tool panel (layout imgly_panel_tool_history): they step through the panel's own
 * history level and are enabled while there is a step to go to.
 */
final class PanelHistoryButtons {
    @Nullable
    private View undoButton;
    @Nullable
    private View redoButton;

    void bind(@NonNull View panelView, @NonNull AbstractToolPanel panel) {
        undoButton = panelView.findViewById(R.id.imgly_undo_button);
        redoButton = panelView.findViewById(R.id.imgly_redo_button);
        if (undoButton != null) undoButton.setOnClickListener(v -> panel.undoLocalState());
        if (redoButton != null) redoButton.setOnClickListener(v -> panel.redoLocalState());
        update(panel.getHistoryState(), panel.getHistoryLevel());
    }

    void unbind() {
        undoButton = null;
        redoButton = null;
    }

    void update(@NonNull HistoryState historyState, int historyLevel) {
        if (undoButton != null) undoButton.setEnabled(historyState.canUndo(historyLevel));
        if (redoButton != null) redoButton.setEnabled(historyState.canRedo(historyLevel));
    }
}
