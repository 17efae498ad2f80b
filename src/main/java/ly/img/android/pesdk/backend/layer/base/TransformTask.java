package ly.img.android.pesdk.backend.layer.base;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * A task that applies the new transformation on the main thread.
 */
class TransformTask extends ThreadUtils.MainThreadRunnable {
    /**
     * The receiver of the tasks.
     */
    final GlLayerBase target;
    /**
     * The show state is read from this context only when run() executes, so the layer gets the
     * state current at that time, not at posting.
     */
    final EditorContext context;

    TransformTask(GlLayerBase target, EditorContext context) {
        this.target = target;
        this.context = context;
    }

    @Override
    public void run() {
        EditorShowState showState = context.get(EditorShowState.class);
        target.updateFromShowState(showState);
    }
}
