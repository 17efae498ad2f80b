/*
 * Posts a main-thread task that reads the editor's current HistoryState when it runs and hands it
 * to the sticker panel to update its quick options.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class HistoryStateRefresh extends ThreadUtils.MainThreadTask {
    final StickerOptionToolPanel panel;
    /**
     * Held so the history state is looked up when the task runs, not when it is created.
     */
    final EditorContext context;

    HistoryStateRefresh(StickerOptionToolPanel panel, EditorContext context) {
        this.panel = panel;
        this.context = context;
    }

    @Override
    public void run() {
        panel.updateQuickOptionsForHistory(context.getStateModel(HistoryState.class));
    }
}
