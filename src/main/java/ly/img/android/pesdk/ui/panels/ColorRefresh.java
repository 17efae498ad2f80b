/*
 * Posts a main-thread task that makes the sticker panel refresh its color options.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class ColorRefresh extends ThreadUtils.MainThreadTask {
    final StickerOptionToolPanel panel;

    ColorRefresh(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updateColorOptions();
    }
}
