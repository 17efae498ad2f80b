/*
 * Main-thread task that, when run, schedules LegacyTextDesignCalls.stackChangedCall with the same
 * 30 used by the live tool stack handler, so the init path reaches the same deferred call.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

class LegacyTextDesignSelectionRunnable extends ThreadUtils.MainThreadTask {
    final EditorContext editorContext;
    final LegacyTextDesignOptionToolPanel subInstance;

    LegacyTextDesignSelectionRunnable(EditorContext editorContext, LegacyTextDesignOptionToolPanel subInstance) {
        this.editorContext = editorContext;
        this.subInstance = subInstance;
    }

    @Override
    public void run() {
        editorContext.scheduleCall(30, subInstance, LegacyTextDesignCalls.stackChangedCall);
    }
}
