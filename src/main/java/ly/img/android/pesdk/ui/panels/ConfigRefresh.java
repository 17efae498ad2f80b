/*
 * Posts a main-thread task that makes the sticker panel reload its options after a config change.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class ConfigRefresh extends ThreadUtils.MainThreadTask {
    final StickerOptionToolPanel panel;

    ConfigRefresh(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.reloadOptions();
    }
}
