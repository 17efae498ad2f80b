/*
 * Posts a main-thread task that starts the sticker panel's seek-bar animation after an undo or
 * redo.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class UndoRedoRefresh extends ThreadUtils.MainThreadTask {
    final StickerOptionToolPanel panel;

    UndoRedoRefresh(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.animateSeekBar();
    }
}
