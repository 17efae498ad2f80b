/*
 * Posts a main-thread task that refreshes the sticker panel's remove-background option after that
 * setting changes.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class RemoveBackgroundRefresh extends ThreadUtils.MainThreadTask {
    final StickerOptionToolPanel panel;

    RemoveBackgroundRefresh(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updateBackgroundRemovalOption();
    }
}
