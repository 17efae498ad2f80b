/*
 * Main-thread task that calls the color panel's setPipetteColor; ColorOptionCalls queues it from
 * its init call.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class ColorOptionPipetteRunnable extends ThreadUtils.MainThreadTask {
    final ColorOptionToolPanel subInstance;

    ColorOptionPipetteRunnable(ColorOptionToolPanel subInstance) {
        this.subInstance = subInstance;
    }

    @Override
    public void run() {
        this.subInstance.setPipetteColor();
    }
}
