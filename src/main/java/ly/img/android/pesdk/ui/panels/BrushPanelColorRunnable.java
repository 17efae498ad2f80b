/*
 * Main-thread task that calls the brush panel's onColorChanged; BrushToolPanelCalls queues it when
 * its init call finds a stored color event.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class BrushPanelColorRunnable extends ThreadUtils.MainThreadTask {
    final BrushToolPanel subInstance;

    BrushPanelColorRunnable(BrushToolPanel subInstance) {
        this.subInstance = subInstance;
    }

    @Override
    public void run() {
        this.subInstance.onColorChanged();
    }
}
