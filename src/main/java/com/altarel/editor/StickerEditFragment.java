/*
 * Lets the user place sticker overlays on a photo, move, scale and rotate them by touch, pan and
 * zoom the photo itself, and render the result when Done is tapped. Each touch on the overlay
 * editor view is buffered after ACTION_DOWN until a handler is chosen. A second finger picks the
 * pinch and rotate detectors for the overlay between both fingers. A 90 ms timeout or an early
 * lift hit-tests the first point and picks the gesture detector. The replayed events then drive
 * the detector callbacks, which act on selectedOverlay if one was hit and otherwise on the photo
 * cell in hitIndex. The photo is applied only after a global layout pass has set layoutReady,
 * which onPause clears and onResume re-arms.
 */
package com.altarel.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.media4.DisplayUtils;
import app.media4.DeviceType;
import app.media4.GestureDetectorWrapper;
import app.media4.MediaScanController;
import app.media4.PreferenceStore;
import app.media4.TouchListener;
import app.media4.Toaster;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import photo.editor.plugin.PhotoEditorCallback;

import com.altarel.IMP.activity.photocollageeditor.RotationGestureDetector;
import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent;
import com.altarel.IMP.stickeredphotoeditor.CellData;
import com.altarel.IMP.stickeredphotoeditor.OverlayCollection;
import com.altarel.IMP.stickeredphotoeditor.PhotoViewState;
import com.altarel.IMP.stickeredphotoeditor.StickerOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoRenderer;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoView;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.realtimes.Sticker;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as data source and delegate for the photo view and as listener for every gesture detector
 * it owns, so all touch-driven state lives in this one object.
 */
public class StickerEditFragment extends EditorViewFragmentBase implements View.OnClickListener, View.OnTouchListener,
        StickeredPhotoView.StickeredPhotoViewDataSource, StickeredPhotoView.StickeredPhotoViewDelegate,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ViewTreeObserver.OnGlobalLayoutListener, ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.OnRotationListener {
    /**
     * Gesture mode starts as PENDING on each touch; PAN is set by onScroll, ENTER_FRAME by a
     * single tap up on an overlay, and PINCH_FRAME only by onScaleBegin while still PENDING.
     */
    private static final int GESTURE_PENDING = 0;
    private static final int GESTURE_PAN = 1;
    private static final int GESTURE_ENTER_FRAME = 2;
    private static final int GESTURE_PINCH_FRAME = 3;
    private static final long DELAY_NONE = 0;
    /**
     * Milliseconds to wait after ACTION_DOWN before committing to single-finger handling, giving a
     * second finger time to turn the touch into a pinch.
     */
    private static final long DELAY_OVERLAY_HANDLING = 90;

    /**
     * Fade state for the controls; it starts as FADE_OUT with an end time of 0, so isAnimating
     * reports false until a fade begins.
     */
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_FADE_IN = 1;
    private static final int ANIM_FADE_OUT = 2;

    private PhotoViewState overlayStyle;
    private OverlayCollection overlayManager;
    private StickeredPhotoView photoView;
    private StickeredPhotoOverlayEditorView overlayEditorView;
    private Bitmap sourceBitmap;

    private View loadingContainer;
    private FadingProgressBar progressBar;
    private View canvasFrame;
    private View controlsView;

    /**
     * Holds copies made with MotionEvent.obtain while no handler is chosen; this class owns them
     * and recycles them in clearPendingEvents.
     */
    private List<MotionEvent> pendingEvents;
    /**
     * Null means the handler for the current touch is not decided yet, so onTouch buffers events
     * instead of dispatching them.
     */
    private TouchListener activeTouchHandler;
    private TouchListener secondaryTouchHandler;
    private GestureDetectorWrapper longPressDetector;
    private ScaleGestureDetector quickScaleDetector;
    private RotationGestureDetector rotationHandler;
    private Handler pendingHandler;

    private int animState = ANIM_FADE_OUT;
    private long animEndTime = 0;

    private StickeredPhotoOverlay selectedOverlay;
    /**
     * Index of the photo cell hit by the last hit-test, or -1 when none was hit or an overlay took
     * the touch.
     */
    private int hitIndex;
    private int gestureMode;
    private boolean layoutReady;
    private boolean firstResume = true;
    /**
     * Rotation of the selected overlay when it was picked; onRotation applies the detector angle
     * relative to this value.
     */
    private float startAngle;

    private HashSet<String> usedGroupNames = new HashSet<>();
    /**
     * Sticker keys collected as stickers are added, handed to the editor's broadcast event when
     * rendering finishes.
     */
    private ArrayList<String> trackingEvents = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pendingEvents = new ArrayList<>(16);
        overlayManager = new OverlayCollection();
        overlayStyle = new PhotoViewState(1f);

        CellData data = overlayStyle.getCellData();
        // Takes whatever sourceBitmap holds now; setSourceBitmap assigns the cell bitmap again
        // once layout is ready.
        data.bitmap = sourceBitmap;
        data.setBounds(0.0, 0.0, 0.0, 0.0);

        // No cell is targeted until the first hit-test.
        hitIndex = -1;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.stickerEditor, container, false);
        TextView tv = (TextView) rootView.findViewById(ResourceIds.titleText);
        tv.setText(StringIds.stickerEditorTitle);

        rootView.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editor.onEditResultCancel();
            }
        });

        updateControlVisibility(rootView);
        rootView.findViewById(ResourceIds.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Setup rendering and callback
                setLoading(true);
                // The button is disabled so further taps cannot start another render while this
                // one runs.
                v.setEnabled(false);

                // The output is rendered at the source bitmap's full pixel size.
                int rH = sourceBitmap.getHeight();
                int rW = sourceBitmap.getWidth();

                StickeredPhotoRenderer renderer = new StickeredPhotoRenderer(requireContext(), sourceBitmap, overlayStyle,
                        overlayManager, rW, rH);
                renderer.start(null, new StickeredPhotoRenderer.RenderCallback() {
                    @Override
                    public void onRenderFinished(final StickeredPhotoRenderer r, final Bitmap result,
                                                 final Throwable error) {
                        // If the editor is already gone, the result is dropped; otherwise the
                        // sticker keys are recorded before the result is posted to the UI thread.
                        if (editor != null) {
                            editor.getBroadcastEvent().addStickers(trackingEvents);
                            editor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    // A render error is wrapped as an Exception; a null error
                                    // passes null, so the editor sees a plain success.
                                    editor.onEditResult(result, (error != null ? new Exception(error) : null));
                                }
                            });
                        }
                    }
                });
            }
        });

        // Initialize UI
        loadingContainer = rootView.findViewById(ResourceIds.progressContainer);
        progressBar = (FadingProgressBar) rootView.findViewById(ResourceIds.progressBar);
        canvasFrame = rootView.findViewById(ResourceIds.canvasFrame);
        controlsView = rootView.findViewById(ResourceIds.controls);

        overlayEditorView = (StickeredPhotoOverlayEditorView) rootView.findViewById(ResourceIds.overlayEditorView);
        // Every gesture starts from touches on the overlay editor view, which onTouch routes to
        // the detectors below.
        overlayEditorView.setOnTouchListener(this);

        photoView = (StickeredPhotoView) rootView.findViewById(ResourceIds.photoView);
        photoView.setDataSource(this);
        photoView.setDelegate(this);

        View addButton = rootView.findViewById(ResourceIds.addStickerButton);
        addButton.setOnClickListener(this);

        longPressDetector = new GestureDetectorWrapper(requireContext(), this);
        longPressDetector.setIsLongpressEnabled(true);

        quickScaleDetector = new ScaleGestureDetector(requireContext(), this);
        // Quick scale is off, so a double tap followed by a drag does not zoom; double taps reach
        // onDoubleTap instead.
        quickScaleDetector.setQuickScaleEnabled(false);

        rotationHandler = new RotationGestureDetector(this);
        // The spinner stays up until setSourceBitmap runs with layout ready.
        setLoading(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels any delayed touch decision and recycles buffered events before the view
        // references are dropped.
        if (photoView != null) {
            photoView.onComplete();
        }
        if (MediaScanController.getInstance() != null) {
            MediaScanController.getInstance().exitGallery();
        }
        clearPendingEvents();

        photoView = null;
        overlayEditorView = null;
        controlsView = null;
    }

    @Override
    public void notifyImageReady(final Bitmap image, final boolean modified) {
        // Forwarded to setSourceBitmap, which ignores a null image.
        setSourceBitmap(image);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == ResourceIds.addStickerButton) {
            showStickerPicker();
        }
    }


    private void showStickerPicker() {
        final StickerPickerController sc = new StickerPickerController();
        sc.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(final ViewController controller, final int resultCode) {
                // RESULT_OK is the only code that adds a sticker.
                if (resultCode == ViewController.RESULT_OK) {
                    // Each accepted sticker is added as a new overlay on top of any already
                    // placed.
                    setDirty(true);

                    Sticker s = sc.getSelectedSticker();
                    StickeredPhotoOverlay overlay = new StickerOverlay(s);
                    OverlayCollection oc = overlayManager;

                    // Tablets get a smaller starting scale (0.16 against 0.25) for a new sticker.
                    if (DeviceType.getInstance().isTablet()) {
                        overlay.setScaleX(0.16f);
                        overlay.setScaleY(0.16f);
                    } else {
                        overlay.setScaleX(0.25f);
                        overlay.setScaleY(0.25f);
                    }

                    overlay.setX(0.5f);
                    overlay.setY(0.5f);
                    oc.addOverlay(overlay);

                    overlayEditorView.reloadOverlays();

                    // The sticker's group and key are recorded; the keys are reported when the
                    // render finishes.
                    usedGroupNames.add(s.getGroupName());
                    trackingEvents.add(PhotoEditorBroadcastEvent.buildStickerKey(s));

                }
            }
        });
    }

    /**
     * Rebuilds the photo cells and hands the overlay collection to the editor view;
     * setSourceBitmap calls it once the bitmap is set.
     */
    private void applyLayout() {
        photoView.resetCells();
        overlayEditorView.setLayout(overlayManager);
    }

    /**
     * The preference works as a not-yet-shown flag that defaults to true; the first call stores
     * false and shows the tip, and it returns whether the tip was shown.
     */
    private boolean showPanZoomTipIfNeeded() {
        if (PreferenceStore.getBoolean2("photo.editor.first.panzoom.tip.done", true)) {
            PreferenceStore.putBoolean("photo.editor.first.panzoom.tip.done", false);
            Toaster.showOnce(getActivity(), StringIds.panZoomTip);
            return true;
        }
        return false;
    }

    private void setLoading(final boolean loading) {
        loadingContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    private void setDirty(final boolean dirty) {
    }

    /**
     * A null bitmap is ignored. A valid one is always stored, but it is applied to the cell and
     * layout only when layout is ready and overlayStyle exists.
     */
    private void setSourceBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        this.sourceBitmap = bitmap;
        if (!layoutReady) {
            return;
        }

        if (overlayStyle == null) {
            return;
        }

        overlayStyle.getCellData().bitmap = sourceBitmap;
        setLoading(false);
        applyLayout();
    }

    /**
     * The editor is checked again inside the posted runnable because it may have been cleared by
     * the time the runnable runs.
     */
    void loadInitialBitmap() {
        final StickerEditFragment f = this;

        PhotoEditorCallback e = editor;
        if (e != null) {
            e.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (f.editor != null) {
                        setSourceBitmap((f.editor.getBitmap()));
                    }
                }
            });
        }

        showPanZoomTipIfNeeded();
    }

    /**
     * Runs on every layout pass while registered. The first pass after a resume loads the bitmap,
     * and every pass realigns the overlay editor with the photo view.
     */
    @Override
    public void onGlobalLayout() {
        if (photoView != null) {
            if (!layoutReady) {
                loadInitialBitmap();
            }

            Rect r = new Rect(photoView.getLeft(), photoView.getTop(), photoView.getRight(), photoView.getBottom());
            // The photo view's frame is in canvasFrame coordinates, so it is translated into
            // overlay editor coordinates before becoming the overlays' content bounds.
            r = DisplayUtils.translateRectToView(r, canvasFrame, overlayEditorView);
            overlayEditorView.setContentBounds(r.left, r.top, r.right, r.bottom);

            float ar = overlayEditorView.getAspectRatio();
            overlayStyle.setScale(ar);
        }

        // Set even when photoView is null, so the next layout pass does not reload the bitmap.
        layoutReady = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Cleared so the first layout pass after the next resume loads the bitmap again.
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The sticker picker opens on its own only on the first resume of this fragment instance.
        if (firstResume) {
            firstResume = false;
            showStickerPicker();
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling and resets the handler choice and mode.
                photoView.cancelFling();
                gestureMode = GESTURE_PENDING;
                activeTouchHandler = null;
                secondaryTouchHandler = null;
                // Recycles the previous gesture's buffered events and cancels its pending timeout
                // before a new one is scheduled.
                clearPendingEvents();
                deferTouchDecision(event); // <== delay the final decision
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // No handler chosen yet: a second finger selects the pinch/rotate handlers
                if (activeTouchHandler == null) {
                    // A second finger before the timeout makes this a pinch or rotate on the
                    // overlay found between the two fingers.
                    detectTwoFingerTarget(v, event);
                    replayPendingEvents(true);
                }
                break;
            default:
                break;
        }

        // After the POINTER_DOWN replay, the POINTER_DOWN itself takes this direct path, so the
        // detectors see the full sequence in order.
        if (activeTouchHandler != null) {
            activeTouchHandler.onTouchEvent(event);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(event);
            }
        } else {
            pendingEvents.add(MotionEvent.obtain(event)); // buffered until a handler is chosen
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // The finger lifted before the timeout. The first buffered event is the
                // ACTION_DOWN just added, so the list is not empty, and replaying it lets a quick
                // tap still reach the tap callbacks.
                if (activeTouchHandler == null) {
                    MotionEvent first = pendingEvents.get(0);
                    findTargetAt((int) first.getRawX(), (int) first.getRawY());
                    replayPendingEvents(false);
                }

                else {
                    clearPendingEvents();
                }

                // Remove the overlay when it was dragged out of bounds
                if (selectedOverlay != null && gestureMode == GESTURE_PAN &&
                        event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int w = sourceBitmap.getWidth();
                    int h = sourceBitmap.getHeight();
                    boolean outOfBounds = overlayEditorView.isOverlayOutOfBounds(selectedOverlay, w, h);

                    if (outOfBounds) {
                        overlayManager.removeOverlay(selectedOverlay);
                        overlayEditorView.onOverlaysChanged(selectedOverlay);
                        setDirty(true);
                    }
                }

                // The controls come back after every lift or cancel, whatever gesture hid them.
                controlsView.animate().cancel();
                if (!controlsVisible()) {
                    fadeInControls(250);
                }

                // Selection and cell target are cleared so the next ACTION_DOWN starts from a
                // fresh hit-test.
                selectedOverlay = null;
                hitIndex = -1;
                break;

            default:
                break;
        }

        return true;
    }

    // ========================================
    // Fade in/ Out animations
    // ========================================
    private void beginAnimation(final int type) {
        // The end time is only 10 ms ahead, so a repeat request for the same fade is ignored just
        // briefly. After that, a new request cancels the fade and restarts it.
        animState = type;
        animEndTime = SystemClock.elapsedRealtime() + 10;
    }

    private boolean isAnimating(final int anim) {
        return (animState == anim && SystemClock.elapsedRealtime() < animEndTime);
    }

    private void cancelAnimation() {
        controlsView.animate().cancel();
        animState = ANIM_IDLE;
        animEndTime = 0;
    }

    /**
     * A positive duration fades to transparent and then marks the controls INVISIBLE; zero or less
     * hides them at once.
     */
    private void fadeOutControls(final long duration) {
        if (isAnimating(ANIM_FADE_OUT)) {
            return;
        }

        cancelAnimation();

        if (duration > 0) {
            beginAnimation(ANIM_FADE_OUT);

            controlsView.animate()
                    .alpha(0.0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            animState = ANIM_IDLE;
                            controlsView.setVisibility(View.INVISIBLE);
                            animEndTime = DELAY_NONE;
                        }
                    });
        } else {
            controlsView.setVisibility(View.INVISIBLE);
            controlsView.setAlpha(0.0f);
        }
    }

    private void fadeInControls(final long duration) {
        if (isAnimating(ANIM_FADE_IN)) {
            return;
        }

        cancelAnimation();

        if (duration > 0) {
            beginAnimation(ANIM_FADE_IN);

            // Made visible after cancelAnimation so the fade-in starts from a shown view at its
            // current alpha.
            controlsView.setVisibility(View.VISIBLE);
            controlsView.animate()
                    .alpha(1.0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            animState = ANIM_IDLE;
                            animEndTime = DELAY_NONE;
                        }
                    });
        } else {
            controlsView.setAlpha(1.0f);
            controlsView.setVisibility(View.VISIBLE);
        }
    }

    private boolean controlsVisible() {
        // Requires full opacity, so controls in mid-fade count as hidden. This is why onScroll
        // does not restart a fade-out while one is underway, and why a lift always restarts the
        // fade-in.
        return ((controlsView.getVisibility() == View.VISIBLE) && (controlsView.getAlpha() == 1.0f));
    }

    // ========================================
    // StickeredPhotoView data source and delegate
    // ========================================

    @Override
    public List<StickeredPhotoOverlay> getOverlays(final StickeredPhotoView stickeredPhotoView) {
        return null;
    }

    @Override
    public CellData getCellData(final StickeredPhotoView stickeredPhotoView) {
        // The photo view reads cell data and scale from overlayStyle, the same state that the
        // renderer receives on Done.
        return overlayStyle.getCellData();
    }

    @Override
    public float getCellScale(final StickeredPhotoView stickeredPhotoView) {
        return overlayStyle.getScale();
    }

    @Override
    public void onZoomChanged(@NonNull final StickeredPhotoView stickeredPhotoView, final float scale) {
        CellData cd = overlayStyle.getCellData();
        cd.scale = scale;
        setDirty(true);
    }

    @Override
    public void onPanChanged(@NonNull final StickeredPhotoView stickeredPhotoView, final float x, final float y) {
        CellData cd = overlayStyle.getCellData();
        cd.offsetX = x;
        cd.offsetY = y;
        setDirty(true);
    }

    // ========================================
    // OnDoubleTapListener
    // ========================================
    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // Resets photo zoom when the hit-test found no cell, which includes the case where an
        // overlay was hit, because findTargetAt then leaves hitIndex at -1.
        if (hitIndex == -1) {
            return photoView.resetZoom();
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        return true;
    }

    // ========================================
    // OnGestureListener
    // ========================================
    @Override
    public boolean onDown(final MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                           final float velocityY) {
        // Only a drag on a photo cell continues as a fling; overlay drags stop where the finger
        // lifts.
        if (gestureMode == GESTURE_PAN && hitIndex != -1) {
            return photoView.flingCell(velocityX, velocityY);
        }

        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                            final float distanceY) {
        // An overlay takes priority over the cell underneath. It is raised to the top on drag,
        // with the view refreshed only when bringToFront reports a change in order.
        if (selectedOverlay != null) {
            gestureMode = GESTURE_PAN;

            if (controlsVisible()) {
                fadeOutControls(250);
            }

            if (overlayManager.bringToFront(selectedOverlay)) {
                overlayEditorView.refreshOverlays();
            }

            overlayEditorView.moveOverlay(selectedOverlay, distanceX, distanceY);
            setDirty(true);
            return true;
        } else if (hitIndex != -1) {
            gestureMode = GESTURE_PAN;
            return photoView.panCell(distanceX, distanceY);
        }

        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        if (selectedOverlay != null) {
            if (overlayManager.bringToFront(selectedOverlay)) {
                overlayEditorView.refreshOverlays();
            }
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        // A tap on an overlay before any other gesture claims it raises that overlay and marks the
        // mode as ENTER_FRAME.
        if (selectedOverlay != null && gestureMode == GESTURE_PENDING) {
            gestureMode = GESTURE_ENTER_FRAME;

            if (overlayManager.bringToFront(selectedOverlay)) {
                overlayEditorView.refreshOverlays();
            }
        }

        return true;
    }

    // ========================================
    // OnScaleGestureListener
    // ========================================
    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        // Acts only after onScaleBegin switched the mode. For example, a factor of 0.98 becomes
        // about 0.9792 and 1.02 about 1.0208; exactly 1.0 takes the else branch and becomes
        // 1.0008.
        if (gestureMode == GESTURE_PINCH_FRAME) {
            if (selectedOverlay != null) {
                float scaleFactor = detector.getScaleFactor();

                // Slightly amplify the pinch in either direction
                if (scaleFactor < 1.0f) {
                    scaleFactor /= 1.0008f;
                } else {
                    scaleFactor *= 1.0008f;
                }

                if (controlsVisible()) {
                    fadeOutControls(250);
                }

                overlayEditorView.scaleOverlay(selectedOverlay, scaleFactor);
                setDirty(true);
                return true;
            } else if (hitIndex != -1) {
                // The photo cell zooms by the detector's raw factor around the pinch focus point.
                return photoView.zoomCell(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        }

        return false;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        // A pinch is accepted only while no other gesture has claimed the touch; otherwise the
        // detector is told to decline.
        if (gestureMode == GESTURE_PENDING) {
            gestureMode = GESTURE_PINCH_FRAME;
            return true;
        }
        return false;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        if (gestureMode == GESTURE_PINCH_FRAME) {
            // Returning to PENDING lets a later pinch in the same touch begin again.
            gestureMode = GESTURE_PENDING;
        }
    }

    // ========================================
    // OnRotationListener
    // ========================================
    @Override
    public void onRotation(final RotationGestureDetector detector) {
        if (selectedOverlay != null) {
            if (controlsVisible()) {
                fadeOutControls(250);
            }

            // The rotation is applied as the detector angle minus the overlay's angle at selection
            // time.
            overlayEditorView.rotateOverlay(selectedOverlay, detector.getAngle() - startAngle);
            setDirty(true);
        }
    }

    /**
     * With block set, the events go to the scale detector and the rotation detector together;
     * without it, they go to the gesture detector alone. In both cases the mode is reset to
     * PENDING first, and the buffer is emptied afterwards.
     */
    private void replayPendingEvents(boolean block) {
        gestureMode = GESTURE_PENDING;

        if (block) {
            // The method reference adapts the scale detector to the TouchListener type used for
            // dispatch.
            activeTouchHandler = quickScaleDetector::onTouchEvent;
            secondaryTouchHandler = rotationHandler;
        } else {
            activeTouchHandler = longPressDetector;
            secondaryTouchHandler = null;
        }

        for (MotionEvent pe : pendingEvents) {
            activeTouchHandler.onTouchEvent(pe);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(pe);
            }
        }

        clearPendingEvents();
    }

    private void clearPendingEvents() {
        // Cancel delayed processing if still queued
        if (pendingHandler != null) {
            // Passing null removes every queued callback, including the delayed decision runnable.
            pendingHandler.removeCallbacksAndMessages(null);
            pendingHandler = null;
        }

        // Recycle pending motion events
        if (pendingEvents != null) {
            for (MotionEvent e : pendingEvents) {
                e.recycle();
            }
            pendingEvents.clear();
        }
    }

    private void deferTouchDecision(@NonNull final MotionEvent event) {
        pendingEvents.clear();
        // The Handler is bound to the looper of the calling thread, so the decision runs on the
        // thread that delivers touches.
        pendingHandler = new Handler();
        // Raw screen coordinates are captured now, since the event may be recycled before the
        // runnable runs.
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        pendingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findTargetAt(x, y);
                // If nothing claimed the touch within the delay, it is treated as single-finger at
                // the down position.
                replayPendingEvents(false);
            }
        }, DELAY_OVERLAY_HANDLING);
    }

    private void detectTwoFingerTarget(final View v, final MotionEvent ev) {
        // Pointer positions are view-local, so the view's screen origin is added to match the raw
        // coordinates used elsewhere. For example, with the view at (0, 200), pointers at (100,
        // 50) and (300, 400) become (100, 250) and (300, 600).
        int[] xy = new int[]{0, 0};
        v.getLocationOnScreen(xy);
        int x1 = ((int) ev.getX(0)) + xy[0];
        int y1 = ((int) ev.getY(0)) + xy[1];
        int x2 = ((int) ev.getX(1)) + xy[0];
        int y2 = ((int) ev.getY(1)) + xy[1];

        selectedOverlay = overlayEditorView.findOverlayInRect(x1, y1, x2, y2);
        // With no overlay between the fingers, startAngle is 0 and the pinch falls through to the
        // photo cell logic only if hitIndex is set.
        startAngle = selectedOverlay != null ? selectedOverlay.getRotation() : 0.0f;
    }


    /**
     * Overlays are tested before photo cells, and a cell is searched only when no overlay is under
     * the point. It returns whether either kind of target was found.
     */
    private boolean findTargetAt(int x, int y) {
        // Hit-test the overlays first
        hitIndex = -1;
        selectedOverlay = overlayEditorView.getOverlayAt(x, y);
        startAngle = selectedOverlay != null ? selectedOverlay.getRotation() : 0.0f;

        // When no overlay was found, fall back to the photo cells
        if (selectedOverlay == null) {
            hitIndex = photoView.findCellIdAt(x, y);
        }

        return (selectedOverlay != null || hitIndex != -1);
    }
}
