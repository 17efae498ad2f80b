/*
 * Main-thread task that refreshes a StickerGlLayer from the context's EditorShowState, which is
 * fetched when run executes rather than when the task is created.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

class StickerLayerTransformTask extends ThreadUtils.MainThreadTask {
    final StickerGlLayer layer;
    final EditorContext context;

    StickerLayerTransformTask(StickerGlLayer layer, EditorContext context) {
        this.layer = layer;
        this.context = context;
    }

    @Override
    public void run() {
        layer.updateFromShowState(context.getStateModel(EditorShowState.class));
    }
}
