/*
 * Keeps a layer's own transformation matrix and a rect covering the whole view. applyState copies
 * the editor show state's matrix into chunk and then calls flushShowState, while onPrepare,
 * onRelease2 and updateChunk only call flushShowState.
 */
package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.chunk.TransformMatrix;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.ScreenEvent;

/**
 * The ChunkLayer mainly handle the transformations of the elements
 */
public abstract class ChunkLayerBase extends LayerBase {
    /**
     * Obtained once per layer and reused for its lifetime: applyState overwrites its values
     * through set and never replaces the field.
     */
    protected TransformMatrix chunk = TransformMatrix.obtain();

    protected Rect bounds = new Rect();

    /**
     * Default constructor
     *
     * @param boss the boss of the Layer
     * @see LayerBase#LayerBase(StateHandler)
     */
    public ChunkLayerBase(StateHandler boss) {
        super(boss);
        setVisible(true);
    }

    @Override
    public void onScreenEvent(@NonNull ScreenEvent event) {
        // Do nothing
    }

    // ------- General Handling Funktions ------

    @Override
    public boolean isTouchable() {
        return true;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();

        updateChunk();
    }

    @Override
    public void onRelease2() {
        super.onRelease2();
        updateChunk();
    }

    protected void applyState(EditorShowState showState) {
        TransformMatrix transformMatrix = showState.getTransformMatrix();
        this.chunk.set(transformMatrix);
        // The matrix returned by getTransformMatrix is recycled as soon as its values are set into
        // chunk, so it must not be read after this line.
        transformMatrix.recycle();
        flushShowState();
    }

    public void updateChunk() {
        flushShowState();
    }

    @Override
    public void setViewSize(int view_w, int view_h) {
        super.setViewSize(view_w, view_h);
        // Spans the whole view from the origin, so a 1080 by 1920 view gives bounds from 0,0 to
        // 1080,1920.
        bounds.set(0, 0, view_w, view_h);
    }
}
