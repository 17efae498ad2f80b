/*
 * Main-thread task that passes the editor's EditorShowState to the GlGround's
 * updateUiTransformation; onInit posts it for TRANSFORMATION.
 */
package ly.img.android.pesdk.backend.views;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

class Transformation extends ThreadUtils.MainThreadTask {
    final GlGround ground;
    final EditorContext editorContext;

    Transformation(GlGround ground, EditorContext editorContext) {
        this.ground = ground;
        this.editorContext = editorContext;
    }

    @Override
    public void run() {
        // The state model is fetched when the task runs, not when it is constructed.
        ground.updateUiTransformation(
                editorContext.getStateModel(EditorShowState.class));
    }
}
