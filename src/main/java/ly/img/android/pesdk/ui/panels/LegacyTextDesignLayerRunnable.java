/*
 * Main-thread task that calls the legacy text panel's onLayerListChanged; it is queued for either
 * the layer list or the selected layer event.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class LegacyTextDesignLayerRunnable extends ThreadUtils.MainThreadTask {
    final LegacyTextDesignOptionToolPanel subInstance;

    LegacyTextDesignLayerRunnable(LegacyTextDesignOptionToolPanel subInstance) {
        this.subInstance = subInstance;
    }

    @Override
    public void run() {
        subInstance.onLayerListChanged();
    }
}
