/*
 * Main-thread task that calls the legacy text panel's onHistoryChanged with the editor's
 * HistoryState. The state is fetched inside run, so it reflects the state when the task executes.
 * It is queued once for any of the three history events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class LegacyTextDesignHistoryRunnable extends ThreadUtils.MainThreadTask {
    final LegacyTextDesignOptionToolPanel subInstance;
    final EditorContext editorContext;

    LegacyTextDesignHistoryRunnable(LegacyTextDesignOptionToolPanel subInstance, EditorContext editorContext) {
        this.subInstance = subInstance;
        this.editorContext = editorContext;
    }

    @Override
    public void run() {
        this.subInstance.onHistoryChanged(editorContext.getStateModel(HistoryState.class));
    }
}
