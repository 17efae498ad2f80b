/*
 * Main-thread task that applies the context's TransformSettings to the stored EditorShowState by
 * calling applyTransformation.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

class TransformEditorTask extends ThreadUtils.MainThreadTask {
    final EditorShowState self;
    final EditorContext eventHandler;

    TransformEditorTask(EditorShowState self, EditorContext eventHandler) {
        this.self = self;
        this.eventHandler = eventHandler;
    }

    @Override
    public void run() {
        // The TransformSettings model is fetched when the task runs, not when it is built.
        self.applyTransformation(eventHandler.getStateModel(TransformSettings.class));
    }
}
