/*
 * Main-thread task that passes the context's LoadState model to updateFromLoadState on the stored
 * TransformSettings.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

class TransformSettingsTask extends ThreadUtils.MainThreadTask {
    final TransformSettings self;
    final EditorContext eventHandler;

    TransformSettingsTask(TransformSettings self, EditorContext eventHandler) {
        this.self = self;
        this.eventHandler = eventHandler;
    }

    @Override
    public void run() {
        // The LoadState lookup happens at run time rather than when the task was created.
        self.updateFromLoadState(eventHandler.getStateModel(LoadState.class));
    }
}
