/*
 * Main-thread task that refreshes a PaintGlLayer from the context's EditorShowState, which is
 * fetched when run executes rather than when the task is built.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

class PaintLayerTransformTask extends ThreadUtils.MainThreadTask {
    final PaintGlLayer layer;
    final EditorContext context;

    PaintLayerTransformTask(PaintGlLayer layer, EditorContext context) {
        this.layer = layer;
        this.context = context;
    }

    @Override
    public void run() {
        layer.updateFromShowState(context.getStateModel(EditorShowState.class));
    }
}
