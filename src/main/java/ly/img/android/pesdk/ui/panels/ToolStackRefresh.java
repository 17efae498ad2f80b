/*
 * Posts a main-thread task that, when it runs, schedules StickerPanelCallbacks.menuStateBinder for
 * the sticker panel with a delay argument of 30.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

class ToolStackRefresh extends ThreadUtils.MainThreadTask {
    final EditorContext context;
    final StickerOptionToolPanel panel;

    ToolStackRefresh(EditorContext context, StickerOptionToolPanel panel) {
        this.context = context;
        this.panel = panel;
    }

    @Override
    public void run() {
        context.scheduleCall(30, panel, StickerPanelCallbacks.menuStateBinder);
    }
}
