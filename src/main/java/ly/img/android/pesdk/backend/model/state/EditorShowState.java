package ly.img.android.pesdk.backend.model.state;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxScreenOperation;
import ly.img.android.pesdk.backend.views.GlGround;

/**
 * What the editor shows and where: the preview view's bounds, the stage (the part of the view the
 * picture may use), the picture's crop fitted into it, the zoom, the tool's show state and gesture
 * flags, and the life cycle of the preview.
 */
public class EditorShowState extends ImglyState {
    public static final String TRANSFORMATION = "EditorShowState.TRANSFORMATION";
    public static final String IMAGE_RECT = "EditorShowState.IMAGE_RECT";
    public static final String CHANGE_SIZE = "EditorShowState.CHANGE_SIZE";
    public static final String STAGE_OVERLAP = "EditorShowState.STAGE_OVERLAP";
    public static final String IS_READY = "EditorShowState.IS_READY";
    public static final String PREVIEW_IS_READY = "EditorShowState.PREVIEW_IS_READY";
    public static final String PREVIEW_DIRTY = "EditorShowState.PREVIEW_DIRTY";
    public static final String UI_OVERLAY_INVALID = "EditorShowState.UI_OVERLAY_INVALID";
    public static final String CANVAS_MODE = "EditorShowState.CANVAS_MODE";
    public static final String LAYER_TOUCH_END = "EditorShowState.LAYER_TOUCH_END";
    public static final String LAYER_DOUBLE_TAPPED = "EditorShowState.LAYER_DOUBLE_TAPPED";
    public static final String CANCELED_LAYER_EVENT = "EditorShowState.CANCELED_LAYER_EVENT";
    public static final String RESUME = "EditorShowState.RESUME";
    public static final String PAUSE = "EditorShowState.PAUSE";

    /** Show states of the tools (getShowStateId of the layer settings): the gesture flags below that the canvas keeps. */
    public static final int LAYER_NONE = 0;
    public static final int LAYER_OVERLAY = 1;
    public static final int LAYER_TRANSFORM = 2;

    /** Gesture flags (isGestureEnabled): one finger, two fingers, tap to select, double tap to reset. */
    public static final int GESTURE_SINGLE = 1;
    public static final int GESTURE_MULTI = 2;
    public static final int GESTURE_SELECT = 4;
    public static final int GESTURE_RESET = 8;

    private final Rect viewBounds = new Rect();
    private final Rect viewport = new Rect();
    private boolean fixedViewport = false;
    private final Rect stageInsets = new Rect();
    private final MultiRect stageRect = MultiRect.obtainPermanent();
    private final MultiRect imageRect = MultiRect.obtainPermanent();
    private final MultiRect cropRect = MultiRect.obtainPermanent();
    private final Rect imageSize = new Rect();
    private final TransformMatrix transformation = TransformMatrix.permanent();
    private float zoomScale = 1f;
    private boolean zoomed = false;

    private int showStateId = LAYER_NONE;
    private int flags = 0;
    private int gestureFlags = GESTURE_SINGLE | GESTURE_MULTI | GESTURE_SELECT | GESTURE_RESET;
    private boolean gestureRunning = false;
    private boolean playbackBlocked = false;

    @Nullable
    private GlGround glView = null;
    private boolean previewVisible = false;
    private boolean previewReady = false;
    private boolean previewMode = false;
    private boolean loading = false;
    private boolean finished = false;
    private boolean backgroundRender = false;

    // ---- life cycle ----

    public void startLoading() {
        loading = true;
        finished = false;
    }

    public void finish() {
        finished = true;
        loading = false;
        notifyChanged(PAUSE);
    }

    /** The source may be read once the preview's view knows its size. */
    public boolean isReadyToLoadSource() {
        return loading && viewport.width() > 0 && viewport.height() > 0;
    }

    public void resetPreview() {
        previewReady = false;
        notifyChanged(PREVIEW_DIRTY);
    }

    public void activatePreview() {
        previewVisible = true;
        notifyChanged(RESUME);
    }

    public void deactivatePreview() {
        previewVisible = false;
        notifyChanged(PAUSE);
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public boolean isPreviewReady() {
        return previewReady;
    }

    /** The first frame is on the screen. */
    public void notifyFrameRendered() {
        if (!previewReady) {
            previewReady = true;
            notifyChanged(PREVIEW_IS_READY);
        }
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /** Lets the preview render while the editor is in the background (during an export). */
    public void enableBackgroundRender() {
        backgroundRender = true;
        if (glView != null) glView.enableBackgroundRender();
    }

    public boolean isBackgroundRenderEnabled() {
        return backgroundRender;
    }

    public void setGlView(@Nullable GlGround glView) {
        this.glView = glView;
    }

    @Nullable
    public GlGround getGround() {
        return glView;
    }

    @Nullable
    public GlGround getRenderView() {
        return glView;
    }

    @Nullable
    public GlGround getPreviewView() {
        return previewVisible ? glView : null;
    }

    public void requestRendering() {
        if (glView != null) glView.requestRenderUpdate();
    }

    /** Renders the preview now; called when a layer's contents changed. */
    public void flush() {
        requestRendering();
    }

    /** The operations the preview needs: it draws to the screen. */
    @SuppressWarnings("unchecked")
    public Class<? extends RoxOperation>[] getRequiredOperations() {
        return new Class[]{RoxScreenOperation.class};
    }

    public boolean isPlaybackBlocked() {
        return playbackBlocked;
    }

    public void setPlaybackBlocked(boolean blocked) {
        playbackBlocked = blocked;
    }

    // ---- show state, flags, gestures ----

    public void setShowState(int showStateId) {
        if (this.showStateId != showStateId) {
            this.showStateId = showStateId;
            gestureFlags = showStateId;
            notifyChanged(CANVAS_MODE);
        }
    }

    public int getShowState() {
        return showStateId;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setFlag(int flag, boolean enabled) {
        flags = enabled ? flags | flag : flags & ~flag;
        notifyChanged(PREVIEW_DIRTY);
    }

    /** Whether transparent parts of the picture show through (no background colour behind it). */
    public boolean showsTransparency() {
        return getState(LayerListSettings.class).getBackgroundColor()[3] < 1f;
    }

    public boolean isGestureEnabled(int gesture) {
        return (gestureFlags & gesture) == gesture;
    }

    public void setGestureEnabled(int gesture, boolean enabled) {
        gestureFlags = enabled ? gestureFlags | gesture : gestureFlags & ~gesture;
    }

    public void onGestureStart() {
        gestureRunning = true;
    }

    public void onGestureEnd() {
        gestureRunning = false;
        notifyChanged(LAYER_TOUCH_END);
    }

    public boolean isGestureRunning() {
        return gestureRunning;
    }

    /** A layer moved without selection let go of the touch. */
    public void onTempLayerReleased() {
        notifyChanged(LAYER_TOUCH_END);
    }

    /** Double tap: back to the fitted picture. */
    public void resetGesture() {
        resetZoom(true);
        notifyChanged(LAYER_DOUBLE_TAPPED);
    }

    // ---- geometry ----

    /** Where the preview view is on the screen and its size. */
    public void setViewBounds(int x, int y, int width, int height) {
        boolean wasReady = isReadyToLoadSource();
        viewBounds.set(x, y, x + width, y + height);
        if (!fixedViewport) viewport.set(0, 0, width, height);
        updateStage();
        if (!wasReady && isReadyToLoadSource()) notifyChanged(IS_READY);
    }

    /** A fixed area to show the picture in, in place of the view's (used without a view, on export). */
    public void setViewport(int x, int y, int width, int height) {
        fixedViewport = true;
        viewport.set(x, y, x + width, y + height);
        if (viewBounds.isEmpty()) viewBounds.set(viewport);
        updateStage();
    }

    /** The view changed: the picture is fitted into it again. */
    public void updateView() {
        updateStage();
    }

    /** Space the tool panels cover at the stage's edges. */
    public void setStageInsets(int left, int top, int right, int bottom) {
        stageInsets.set(left, top, right, bottom);
        updateStage();
        notifyChanged(STAGE_OVERLAP);
    }

    private void updateStage() {
        stageRect.set(viewport.left + stageInsets.left, viewport.top + stageInsets.top,
                viewport.right - stageInsets.right, viewport.bottom - stageInsets.bottom);
        notifyChanged(CHANGE_SIZE);
        if (zoomed) {
            applyTransformationChanged();
        } else {
            fitCrop();
        }
    }

    public Rect getViewBounds() {
        return viewBounds;
    }

    public Rect getStageBounds() {
        return new Rect(Math.round(stageRect.left), Math.round(stageRect.top), Math.round(stageRect.right), Math.round(stageRect.bottom));
    }

    public MultiRect getStageRect() {
        return stageRect;
    }

    public int getStageWidth() {
        return Math.round(stageRect.width());
    }

    public int getStageHeight() {
        return Math.round(stageRect.height());
    }

    public MultiRect getViewRect(MultiRect rect) {
        rect.set(0, 0, viewBounds.width(), viewBounds.height());
        return rect;
    }

    public MultiRect getViewportRect(MultiRect rect) {
        rect.set(viewport);
        return rect;
    }

    /** The stage as seen through a transformation of the layer (view coordinates into the layer's). */
    public MultiRect getVisibleStageRect(TransformMatrix transformation, MultiRect rect) {
        rect.set(stageRect);
        TransformMatrix inverted = transformation.obtainInverted();
        inverted.mapRect(rect);
        inverted.recycle();
        return rect;
    }

    /** The part of the stage the picture covers under the transformation. */
    public MultiRect getImageStage(TransformMatrix transformation, MultiRect rect) {
        rect.set(imageSize);
        transformation.mapRect(rect);
        if (!rect.intersect(stageRect)) rect.set(0f, 0f, 0f, 0f);
        return rect;
    }

    /** The picture's crop in view coordinates under the layer's transformation. */
    public void fillBounds(TransformMatrix transformation, MultiRect rect) {
        rect.set(cropRect);
        transformation.mapRect(rect);
    }

    /** Where the whole picture is in the view. */
    public MultiRect getImageRect() {
        return imageRect;
    }

    /** The whole picture in its own coordinates. */
    public MultiRect obtainFullSourceRect() {
        return MultiRect.obtainFromRect(imageSize);
    }

    public boolean isImageFrameVisible() {
        return !cropRect.isEmpty() && RectF.intersects(imageRect, stageRect);
    }

    /** A copy of the picture-to-view transformation; recycle it. */
    public TransformMatrix obtainTransformation() {
        TransformMatrix matrix = TransformMatrix.obtain();
        matrix.set(transformation);
        return matrix;
    }

    public TransformMatrix obtainTransformMatrix() {
        return obtainTransformation();
    }

    public TransformMatrix getTransformMatrix() {
        return transformation;
    }

    /** The scale of the picture on the screen. */
    public float getScale() {
        float[] values = new float[9];
        transformation.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /** The zoom over the fitted picture, 1 when not zoomed. */
    public float getZoomScale() {
        return zoomScale;
    }

    /** Zooms: the picture point pivot is put at the view point focus, at the given scale. */
    public void applyZoom(float scale, float[] pivot, float[] focus) {
        float fitted = fittedScale();
        zoomScale = fitted > 0 ? scale / fitted : 1f;
        zoomed = zoomScale > 1.001f;
        transformation.reset();
        transformation.postTranslate(-pivot[0], -pivot[1]);
        transformation.postScale(scale, scale);
        transformation.postTranslate(focus[0], focus[1]);
        applyTransformationChanged();
    }

    public void resetZoom(boolean animate) {
        zoomScale = 1f;
        zoomed = false;
        fitCrop();
    }

    /** Keeps the scale and moves the picture so that its point source lands on the view point target. */
    public void updateTransformation(float scale, float[] source, float[] target) {
        transformation.reset();
        transformation.postScale(scale, scale);
        float[] mapped = {source[0], source[1]};
        transformation.mapPoints(mapped);
        transformation.postTranslate(target[0] - mapped[0], target[1] - mapped[1]);
        applyTransformationChanged();
    }

    /** Fits the picture rect into the area, centred. */
    public void fitRect(MultiRect rect, MultiRect area, boolean applyConstraints) {
        if (rect.width() <= 0 || rect.height() <= 0 || area.width() <= 0 || area.height() <= 0) return;
        transformation.setRectToRect(rect, area, Matrix.ScaleToFit.CENTER);
        zoomScale = 1f;
        zoomed = false;
        applyTransformationChanged();
    }

    private float fittedScale() {
        if (cropRect.width() <= 0 || cropRect.height() <= 0) return 0f;
        return Math.min(stageRect.width() / cropRect.width(), stageRect.height() / cropRect.height());
    }

    private void fitCrop() {
        if (!cropRect.isEmpty() && !stageRect.isEmpty()) {
            transformation.setRectToRect(cropRect, stageRect, Matrix.ScaleToFit.CENTER);
            applyTransformationChanged();
        }
    }

    private void applyTransformationChanged() {
        imageRect.set(imageSize);
        transformation.mapRect(imageRect);
        notifyChanged(TRANSFORMATION);
        notifyChanged(IMAGE_RECT);
    }

    // ---- event calls (TransformEditorState) ----

    /** The picture's size is known (or the view changed): the crop is fitted anew. */
    public void updateImageSize(LoadState loadState) {
        ImageSize size = loadState.getSourceSize();
        if (size.getWidth() <= 0 || size.getHeight() <= 0) return;
        boolean changed = imageSize.width() != size.getWidth() || imageSize.height() != size.getHeight();
        imageSize.set(0, 0, size.getWidth(), size.getHeight());
        if (cropRect.isEmpty() || changed) cropRect.set(imageSize);
        if (changed) notifyChanged(IS_READY);
        if (!zoomed) fitCrop(); else applyTransformationChanged();
    }

    /** The crop, rotation or flip changed. */
    public void applyTransformation(TransformSettings transformSettings) {
        MultiRect crop = transformSettings.obtainCropRect();
        cropRect.set(crop);
        crop.recycle();
        zoomScale = 1f;
        zoomed = false;
        fitCrop();
    }

    /** An undo put back the crop. */
    public void refreshAfterRevert() {
        applyTransformation(getState(TransformSettings.class));
        notifyChanged(UI_OVERLAY_INVALID);
    }
}
