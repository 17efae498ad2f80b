/*
 * Main-thread task that, when run, passes the context's EditorShowState to updateImageRect on the
 * stored LayerListSettings.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

class LayerListSettingsTask extends ThreadUtils.MainThreadTask {
    final LayerListSettings self;
    final EditorContext eventHandler;

    LayerListSettingsTask(LayerListSettings self, EditorContext eventHandler) {
        this.self = self;
        this.eventHandler = eventHandler;
    }

    @Override
    public void run() {
        // The model is looked up at run time, not when the task is built.
        self.updateImageRect(eventHandler.getStateModel(EditorShowState.class));

    }


}
