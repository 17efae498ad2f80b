/*
 * Main-thread task that passes the editor's HistoryState to the brush panel's onHistoryChanged.
 * The state model is looked up when run executes, not when the task is built, so the panel gets
 * the state current at that moment.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class BrushPanelHistoryRunnable extends ThreadUtils.MainThreadTask {
    final BrushToolPanel subInstance;
    final EditorContext editorContext;

    BrushPanelHistoryRunnable(BrushToolPanel subInstance, EditorContext editorContext) {
        this.subInstance = subInstance;
        this.editorContext = editorContext;
    }

    @Override
    public void run() {
        this.subInstance.onHistoryChanged(editorContext.getStateModel(HistoryState.class));
    }
}
