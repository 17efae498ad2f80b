/*
 * Posts a main-thread refresh of the sticker panel's background-removal option by calling
 * toggleBackgroundRemoval.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class BgRemovalRefresh extends ThreadUtils.MainThreadTask {
    final StickerOptionToolPanel panel;

    BgRemovalRefresh(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.toggleBackgroundRemoval();
    }
}
