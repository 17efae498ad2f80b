/*
 * Main-thread task that calls the brush panel's onLayerListChanged; queued for both the layer list
 * and the selected layer events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class BrushPanelLayerRunnable extends ThreadUtils.MainThreadTask {
    final BrushToolPanel subInstance;

    BrushPanelLayerRunnable(BrushToolPanel subInstance) {
        this.subInstance = subInstance;
    }

    @Override
    public void run() {
        subInstance.onLayerListChanged();
    }
}
