/*
 * Posts a main-thread task that refreshes the sticker panel's quick options after the layer list
 * or selection changes.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class LayerListRefresh extends ThreadUtils.MainThreadTask {
    final StickerOptionToolPanel panel;

    LayerListRefresh(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updateQuickOptionsForLayers();
    }
}
