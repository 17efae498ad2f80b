/*
 * Runs the editor screen for a photo collage, or for a single photo, and keeps the controller's
 * own copy of the collage in step with what the user does. setCollage must run before the content
 * view is built, because onCreateContentView reads the collage's group subtype. Touches on the
 * overlay view are first buffered. After a short hold, the gesture detector takes over and selects
 * an overlay or cell. A second finger before that hands the events to the scale and rotation
 * detectors instead. The detector callbacks then pan, zoom or rotate stickers and cells and mark
 * the collage changed. Saving exports a copy through CollageExporter with a progress dialog, and
 * willDismiss can write the collage into the media library.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.EditorAction;
import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.EditorType;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.Sticker;
import com.altarel.editor.StickerPickerController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.media4.AppConfigHolder;
import app.media4.CustomActionRegistry;
import app.media4.DeviceType;
import app.media4.DisplayUtils;
import app.media4.EditorAnalytics;
import app.media4.EditorStats;
import app.media4.GestureDetectorWrapper;
import app.media4.ImageRequestListener;
import app.media4.MediaScanController;
import app.media4.NetworkMonitor;
import app.media4.NotificationCenter;
import app.media4.PreferenceStore;
import app.media4.RtLog2;
import app.media4.SearchFilterState;
import app.media4.ShareController;
import app.media4.StoryPlayerSession;
import app.media4.Toaster;
import app.media4.TouchListener;
import app.media4.UriFileCopier;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import app.resources.StyleRes;

/**
 * Serves as its own data source and delegate for the collage view, click listener for the toolbar
 * and listener for all three gesture detectors, so every callback reads and writes the same
 * selection and gesture fields.
 */
public final class CollageEditorController extends ViewController implements View.OnClickListener,
        MenuController.MenuCompletionListener, View.OnTouchListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.OnRotationListener, PhotoCollageView.DataSource, PhotoCollageView.Delegate,
        ViewTreeObserver.OnGlobalLayoutListener {
    private static final String LOG_TAG = "RP-Collage";
    /**
     * OR-ed into the root view's system UI visibility flags by setLowProfileUi; onHidden replaces
     * all flags with SYSTEM_UI_FLAG_VISIBLE.
     */
    private static final int SYSTEM_UI_LOW_PROFILE = 1;

    /**
     * onScale moves each overlay scale factor slightly further from 1: 1.02 becomes about 1.0208
     * and 0.98 becomes 0.98 / 1.0008, about 0.97922.
     */
    private static final float HOVER_SCALE = 1.0008f;
    /**
     * Toolbar fade time in milliseconds, used for both fade-in and fade-out during and after
     * gestures.
     */
    private static final long TOGGLE_DURATION = 250;
    /**
     * animationState is STATE_SHOW or STATE_HIDE only while a fade runs; the listener resets it to
     * STATE_NONE at animation end, so a second request in the same direction is ignored.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SHOW = 1;
    private static final int STATE_HIDE = 2;
    /**
     * gestureMode is reset to TOUCH_NONE on each ACTION_DOWN and by setTouchMode. onScroll sets
     * TOUCH_PAN, onSingleTapUp sets TOUCH_DONE and onScaleBegin sets TOUCH_SCALE, but onScaleBegin
     * does so only from TOUCH_NONE.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_PAN = 1;
    private static final int TOUCH_DONE = 2;
    private static final int TOUCH_SCALE = 3;

    /**
     * Milliseconds a single finger must stay down before the delayed selection runs; a second
     * finger inside this window switches to scale and rotate instead.
     */
    private static final long HOLD_THRESHOLD = 90;

    /**
     * Compared with collage.getGroupSubtype(). setCollage throws IllegalArgumentException for any
     * other value, and willDismiss throws IllegalStateException.
     */
    private static final int GROUP_SUBTYPE_SUGGESTED = 2;
    private static final int GROUP_SUBTYPE_AD_HOC = 16;
    private static final int GROUP_SUBTYPE_SAVED = 64;

    /**
     * Result code the modal and dialog completion handlers treat as confirmation.
     */
    private static final int RESULT_DONE = 1;
    /**
     * Export size passed to CollageExporter; it also turns fractional border width and padding
     * into whole numbers for the event, e.g. a width of 0.01 gives 16.
     */
    private static final int EXPORT_SIZE = 1600;

    private View toolbarView;
    private ImageButton menuButton;
    private View layoutAnchorView;
    private PhotoCollageView collageView;
    private PhotoCollageOverlayEditorView overlayEditorView;
    private int animationState;
    private int gestureMode;
    private GestureDetectorWrapper longPressDetector;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotateDetector;
    /**
     * Stays null until the hold delay expires or a second finger lands; while it is null, onTouch
     * copies events into pendingEvents instead of dispatching them.
     */
    private TouchListener activeTouchHandler;
    /**
     * Rotation detector in two-finger mode, null in single-finger mode; it receives each event
     * right after activeTouchHandler.
     */
    private TouchListener secondaryTouchHandler;
    /**
     * groupNames and stickerIds grow by one entry for each sticker added and are passed to the
     * collage event in onHidden.
     */
    private ArrayList<String> groupNames = new ArrayList<String>();
    private ArrayList<Integer> stickerIds = new ArrayList<Integer>();
    private boolean hasCloudItems = false;  // True if the collage has an item that is not local
    /**
     * Stickers added since the screen became visible; onHidden reports the count and then resets
     * it to 0.
     */
    private int stickerCount = 0;
    /**
     * Counts editor actions for reportAnalytics; onHidden also stores the collage's photo count in
     * it.
     */
    private final EditorStats editTracker = new EditorStats();
    /**
     * Exists only while a delayed selection is pending; releasePendingEvents removes its callbacks
     * and clears it.
     */
    private Handler delayedHandler;
    /**
     * Created lazily by showProgressDialog and set back to null on dismiss, so the next show
     * builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The controller's own copy made in setCollage; runSave copies it again before exporting.
     */
    private PhotoCollage collage;
    /**
     * Overlay under the current gesture. It is chosen by the delayed or two-finger selection and
     * cleared on ACTION_UP or ACTION_CANCEL.
     */
    private PhotoCollageOverlay selectedOverlay;
    private CollageExporter saveTask;
    /**
     * Holds copies made with MotionEvent.obtain, which must be recycled; releasePendingEvents
     * recycles and clears them.
     */
    private List<MotionEvent> pendingEvents = new ArrayList<MotionEvent>(16);
    /**
     * Overlay rotation at selection time; onRotation subtracts it from the detector angle.
     */
    private float initialOverlayRotation;
    /**
     * willDismiss writes to the media library only while this is true.
     */
    private boolean sessionSaveEnabled = false;
    /**
     * For a collage of the saved subtype, willDismiss writes it back only when this flag is set.
     */
    private boolean collageChanged;
    /**
     * Set when cells are swapped by drag and drop, and reported as the event's hidden flag.
     */
    private boolean layoutChanged;
    /**
     * Set on every change and by setCollage, and cleared when an export starts; the menu's save
     * item is enabled only while it is set.
     */
    private boolean needsRefresh;
    private boolean collageSaved;
    /**
     * Collects analytics fields during the session. It is reset when the content view is created
     * and sent in onHidden.
     */
    private SearchFilterState collageEventParams = new SearchFilterState();
    /**
     * addedMediaCount and addedItemCount add up the counts reported by every confirmed add-photos
     * session.
     */
    private int addedMediaCount;
    private int addedItemCount;
    /**
     * Cell touched by the current gesture, or -1 when none; onTouch resets it on ACTION_UP or
     * ACTION_CANCEL.
     */
    private int touchedCellIndex = -1;
    /**
     * Increments when an export starts, not when it finishes; onHidden reports whether it is above
     * 0.
     */
    private int saveCount;

    @Override
    public int getModalTheme() {
        return StyleRes.editorTheme;
    }

    /**
     * Reads a session option, and the cast requires it to be an Integer when present. A missing
     * option gives 0, which onCreateContentView takes as "keep the layout's text".
     */
    public int getSaveButtonTextId() {
        Integer saveTextId = (Integer) StoryPlayerSession.getInstance().getOption("option_editor_save_button_text_id");
        return saveTextId != null ? saveTextId : 0;
    }

    @Override
    public void menuControllerDidComplete(final MenuController controller, MenuItem selectedItem, int dismissCode) {
        setLowProfileUi();
        if (dismissCode != 0) {
            return;
        }

        if (selectedItem.getValue() == 1) {
            saveCollage();
        }
    }

    @Override
    public PhotoCollageCell createCellData(PhotoCollageView view, int index) {
        return collage.getLayout().getCell(index);
    }

    @Override
    public int getCellCount2(PhotoCollageView view) {
        return collage.getLayout().getCellCount();
    }

    @Override
    public float getSpacing(PhotoCollageView view) {
        return collage.getLayout().getSpacing();
    }

    @Override
    public float getCornerRadius(PhotoCollageView view) {
        // The corner radius comes from the layout's padding, which showBorderEditor sets from the
        // border editor's scale.
        return collage.getLayout().getPadding();
    }

    @Override
    public List<PhotoCollageOverlay> getOverlays(PhotoCollageView view) {
        return null;
    }

    @Override
    public List<View> getDragTargets(@NonNull PhotoCollageView view) {
        return null;
    }

    @Override
    public PhotoCollageBorder getBorder(PhotoCollageView view) {
        return collage.getLayout().getBorder();
    }

    @Override
    public void onInteractionStarted() {
        // Interaction start and end bracket the progress dialog: it is shown here and dismissed in
        // onInteractionEnded.
        showProgressDialog(StringIds.processingProgress);
    }

    @Override
    public void onInteractionEnded() {
        // Copies each cell view's pivot, bounds and scale back into the model so exports see the
        // view's transforms. Cell views and layout cells must share count and order, since both
        // are read by index i.
        dismissProgressDialog();

        // Synchronize transformations from collage view model
        for (int i = 0; i < collage.getLayout().getCellCount(); i++) {
            PhotoCollageCell c1 = collageView.getCellView(i).getCell();
            PhotoCollageCell c2 = collage.getLayout().getCell(i);
            c2.pivotX = c1.pivotX;
            c2.pivotY = c1.pivotY;
            c2.bottom = c1.bottom;
            c2.left = c1.left;
            c2.right = c1.right;
            c2.top = c1.top;
            c2.scale = c1.scale;
        }
    }

    @Override
    public void onCellEditModeChanged(@NonNull PhotoCollageView view, int index, boolean enabled) {

    }

    @Override
    public boolean onCellDropped(@NonNull PhotoCollageView view, int fromIndex, int toIndex) {
        PhotoCollageCell targetCell = collage.getLayout().getCell(toIndex);
        PhotoCollageCell sourceCell = collage.getLayout().getCell(fromIndex);
        if (sourceCell.getAspect() == targetCell.getAspect()) {
            // Swap cells
            float cellZoom = sourceCell.scale;
            float transX = sourceCell.pivotX;
            float transY = sourceCell.pivotY;
            MediaItem tmpItem = sourceCell.item;
            sourceCell.item = targetCell.item;
            sourceCell.scale = targetCell.scale;
            sourceCell.pivotX = targetCell.pivotX;
            sourceCell.pivotY = targetCell.pivotY;
            targetCell.item = tmpItem;
            targetCell.scale = cellZoom;
            targetCell.pivotX = transX;
            targetCell.pivotY = transY;
        } else {
            MediaItem tmpItem = sourceCell.item;
            sourceCell.item = targetCell.item;
            sourceCell.scale = 1.0f;
            sourceCell.pivotX = 0.5f;
            sourceCell.pivotY = 0.5f;
            targetCell.item = tmpItem;
            targetCell.scale = 1.0f;
            targetCell.pivotX = 0.5f;
            targetCell.pivotY = 0.5f;
        }
        // layoutChanged is set here on top of the change flag, so onHidden can report that cells
        // were rearranged.
        setCollageChanged(true);
        layoutChanged = true;
        collageView.refreshCell(fromIndex);
        collageView.refreshCell(toIndex);
        return true;
    }

    @Override
    public void onDragStarted(@NonNull PhotoCollageView view) {

    }

    @Override
    public boolean onExternalDrop(@NonNull PhotoCollageView view, int cellIndex, DragEvent event, View draggingView) {
        return false;
    }

    @Override
    public void onCellZoomed(@NonNull PhotoCollageView view, int cellIndex, float cellZoom) {
        // Mirrors the view's zoom into the model cell so a later save uses it.
        collage.getLayout().getCell(cellIndex).scale = cellZoom;
        setCollageChanged(true);
    }

    @Override
    public void onCellPanned(@NonNull PhotoCollageView view, int cellIndex, float cellTx, float cellTy) {
        PhotoCollageCell cell = collage.getLayout().getCell(cellIndex);
        // The pan offset is kept in the cell's pivot fields, the same fields the drop swap and
        // onInteractionEnded copy.
        cell.pivotX = cellTx;
        cell.pivotY = cellTy;
        setCollageChanged(true);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires collage to be set already, because it reads the group subtype near the end of
        // this method.
        View view = inflater.inflate(LayoutIds.collageEditor, container, false);
        layoutAnchorView = view.findViewById(ResourceIds.collageContainer);
        toolbarView = view.findViewById(ResourceIds.toolbar);

        // Close button
        view.findViewById(ResourceIds.closeButton).setOnClickListener(this);

        // Menu button
        menuButton = (ImageButton) view.findViewById(ResourceIds.menuButton);
        menuButton.setOnClickListener(this);
        // The menu button starts hidden; when export is disabled it is also disabled below.
        menuButton.setVisibility(View.GONE);

        // Overlay view
        overlayEditorView = (PhotoCollageOverlayEditorView) view.findViewById(ResourceIds.overlayEditor);
        overlayEditorView.setOnTouchListener(this);

        // Collage view
        collageView = (PhotoCollageView) view.findViewById(ResourceIds.collageView);
        collageView.setDataSource(this);
        collageView.setDelegate(this);
        // Each layout pass calls onGlobalLayout, which maps the collage bounds into the overlay
        // editor.
        collageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        boolean isCollage = StoryPlayerSession.getInstance().getCollageDisplayContext() ==
                PhotoCollageViewer.CollageDisplayContext.COLLAGE;
        ((TextView) view.findViewById(ResourceIds.titleText)).setText(isCollage
                ? StringIds.collageEditorTitle : StringIds.photoEditorTitle);

        // Order the toolbar buttons based on the display context
        Button btnAddPhotos = (Button) view.findViewById(ResourceIds.addPhotosButton);
        View btnBorders = view.findViewById(ResourceIds.bordersButton);
        View btnAddSticker = view.findViewById(ResourceIds.stickersButton);
        View btnReset = view.findViewById(ResourceIds.resetButton);
        View btnEditPhoto = view.findViewById(ResourceIds.editPhotoButton);
        // Removing the four buttons and adding them back puts them at the end of the container in
        // a fixed order: borders first in collage mode, stickers first in photo mode.
        ViewGroup toolbarButtons = (ViewGroup) view.findViewById(ResourceIds.toolbarButtons);
        toolbarButtons.removeView(btnBorders);
        toolbarButtons.removeView(btnAddSticker);
        toolbarButtons.removeView(btnReset);
        toolbarButtons.removeView(btnEditPhoto);
        if (isCollage) {
            btnAddPhotos.setVisibility(View.VISIBLE);
            toolbarButtons.addView(btnBorders);
            toolbarButtons.addView(btnAddSticker);
            toolbarButtons.addView(btnReset);
            toolbarButtons.addView(btnEditPhoto);
        } else {
            btnAddPhotos.setVisibility(View.GONE);
            toolbarButtons.addView(btnAddSticker);
            toolbarButtons.addView(btnBorders);
            toolbarButtons.addView(btnReset);
            toolbarButtons.addView(btnEditPhoto);
        }

        // Toolbar buttons
        btnAddPhotos.setOnClickListener(this);
        btnBorders.setOnClickListener(this);
        btnAddSticker.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnEditPhoto.setOnClickListener(this);

        // Custom action button
        ImageButton btnCustomAction = (ImageButton) view.findViewById(ResourceIds.customActionButton);
        btnCustomAction.setVisibility(getEditButtonVisibility());
        // After confirmation this saves the collage. On success it reports analytics, records the
        // photo, counts a save and a custom action, notifies the custom action with the item's
        // asset URL and closes with RESULT_OK. On error it only clears the dialog and saveTask.
        btnCustomAction.setOnClickListener(clickedView -> OptionDialogController.showConfirmation(StringIds.customActionTitle,
                StringIds.customActionMessage, StringIds.customActionButton,
                StringIds.cancelButton, null, new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        if (result == RESULT_DONE) {
                            runSave(new CollageExporter.CompletionListener() {
                                @Override
                                public void onCompleted(CollageExporter exporter, PhotoCollage savedCollage,
                                                        MediaItem item, Throwable error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                            saveTask = null;
                                            if (error == null) {
                                                reportAnalytics();
                                                StoryPlayerSession.getInstance().addSavedPhoto(item);
                                                editTracker.incSaveCount();
                                                editTracker.incCustomActionCount();
                                                notifyCustomAction(item.getAssetUrl().toString());
                                                dismiss(RESULT_OK);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
        ));

        // Share button
        AppConfig appConfig = AppConfigHolder.getAppConfig();
        ImageButton btnShare = (ImageButton) view.findViewById(ResourceIds.shareButton);
        btnShare.setOnClickListener(this);
        btnShare.setVisibility(appConfig.isPlayerControlsVisible() ? View.VISIBLE : View.GONE);

        // Initialize gesture detectors
        longPressDetector = new GestureDetectorWrapper(getContext(), this);
        longPressDetector.setIsLongpressEnabled(true);
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        scaleDetector.setQuickScaleEnabled(false);
        rotateDetector = new RotationGestureDetector(this);

        // Set up done button
        View btnDone = view.findViewById(ResourceIds.doneButton);

        // The Done button is cast to Button. It first takes the optional session text, then the
        // config may blank the text or remove its icon.
        int saveButtonTextId = this.getSaveButtonTextId();
        if (0 != saveButtonTextId) {
            ((Button) btnDone).setText(saveButtonTextId);
        }

        if (!appConfig.isSaveButtonTextVisible()) {
            ((Button) btnDone).setText("");
        }

        if (!appConfig.isSaveButtonIconVisible()) {
            ((Button) btnDone).setCompoundDrawables(null, null, null, null);
        }

        btnDone.setOnClickListener(this);

        // When stickers are enabled, the sticker manager is acquired here and released in
        // onDestroyView; otherwise the stickers button is hidden.
        if (appConfig.isStickersEnabled()) {
            CloudStickersManager.acquireForFragment(this);
        } else {
            view.findViewById(ResourceIds.stickersButton).setVisibility(View.GONE);
        }

        // With export disabled, the share button is hidden even if player controls would show it.
        if (!appConfig.isExportEnabled()) {
            btnShare.setVisibility(View.GONE);
            menuButton.setEnabled(false);
        }

        // The event params are reset and then named by subtype; any other subtype leaves the
        // source name unset.
        collageEventParams.reset();
        int groupSubtype = collage.getGroupSubtype();
        switch (groupSubtype) {
            case GROUP_SUBTYPE_AD_HOC:
                collageEventParams.setSourceName("Ad_Hoc");
                break;
            case GROUP_SUBTYPE_SAVED:
                collageEventParams.setSourceName("Saved");
                break;
            case GROUP_SUBTYPE_SUGGESTED:
                collageEventParams.setSourceName("Suggested");
                break;
            }

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Begins gesture-set detection
        int action = event.getActionMasked();

        if (collageView != null && collageView.isInEditPhotoMode()) {

            if (action == MotionEvent.ACTION_DOWN) {
                int cellIndex = collageView.indexAtEvent(event);
                if (cellIndex != -1 && collage.getLayout().getCellCount() > 0) {
                    // getCellView may return null, and then the cell data stays null and the
                    // "Cannot edit photo" path runs.
                    PhotoCollageCellView slot =  collageView.getCellView(cellIndex);
                    PhotoCollageCell cellData = null;
                    if (slot != null) {
                        cellData = slot.getCell();
                    }
                    Activity activity = getActivity();
                    if (activity == null || 
                        activity.isDestroyed() || activity.isFinishing() ||
                        !(activity instanceof PhotoCollageActivity)) {
                        return true;
                    }
                    PhotoCollageActivity photoCollageActivity = (PhotoCollageActivity)activity;

                    String mediaPath = null;
                    if (cellData != null && cellData.item != null) {
                        mediaPath = getMediaPath(cellData.item);
                    }

                    if (mediaPath == null) {
                        Log.e(LOG_TAG, "Cannot edit collage photo: invalid photo uri");
                        Toaster.showText(activity, "Cannot edit photo");
                    } else {
                        // Edit-photo mode is on here, so the toggle switches it off before the
                        // photo editor opens.
                        resetCollageView();
                        photoCollageActivity.editCellPhoto(mediaPath);
                    }
                }
            }
        } else {

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (collageView != null) {
                        // A new gesture stops running cell animations and clears the previous
                        // gesture's state and buffer, then schedules the hold-delay selection.
                        collageView.cancelAnimations();
                    }
                    gestureMode = TOUCH_NONE;
                    activeTouchHandler = null;
                    secondaryTouchHandler = null;
                    releasePendingEvents();
                    startDelayedTapSelection(event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A handler exists only after the hold delay. A second finger before then
                    // selects at the midpoint and replays the buffered events into the scale and
                    // rotation detectors; a later second finger goes to the gesture detector.
                    if (activeTouchHandler == null) {
                        // A second finger enables scaling and rotation
                        selectTwoFingerOverlay(v, event);
                        setTouchMode(true);
                    }
                    break;
            }

            if (activeTouchHandler != null) {
                activeTouchHandler.onTouchEvent(event);
                if (secondaryTouchHandler != null) {
                    secondaryTouchHandler.onTouchEvent(event);
                }
            } else {
                // Until a handler is chosen, a copy of the event is buffered, because the
                // framework may reuse the original object.
                pendingEvents.add(MotionEvent.obtain(event));
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A finger lifted before the hold delay installs the gesture detector and replays
                // the buffered events, so a quick tap still reaches it. That replay also cancels
                // the delayed selection, so those callbacks see no overlay or cell selected.
                if (activeTouchHandler == null) {
                    setTouchMode(false);
                } else {
                    releasePendingEvents();
                }

                // Ending a drag of a movable overlay raises it to the top of the overlay list and
                // marks the collage changed.
                if (selectedOverlay != null && gestureMode == TOUCH_PAN && action == MotionEvent.ACTION_UP &&
                        overlayEditorView.isMovable(selectedOverlay)) {
                    collage.getBorder().moveToTop(selectedOverlay);
                    overlayEditorView.onOverlayChanged(selectedOverlay);
                    setCollageChanged(true);
                }

                // Any fade in progress is cancelled, and the toolbar fades back in if a pan, scale
                // or rotation hid it.
                toolbarView.animate().cancel();
                if (!isToolbarVisible()) {
                    showToolbar(TOGGLE_DURATION);
                }

                selectedOverlay = null;
                touchedCellIndex = -1;
            }
        }

        // Returns true always so the gesture-set continues
        return true;
    }

    @Override
    public boolean onBackKeyPressed() {
        closeEditor();
        return true;
    }

    private boolean isToolbarVisible() {
        // Full alpha is required, so a toolbar in the middle of a fade counts as hidden.
        return (toolbarView.getVisibility() == View.VISIBLE && toolbarView.getAlpha() == 1.0f);
    }

    private void showToolbar(long duration) {
        // A fade-in already running is left alone; otherwise any fade-out is cancelled. A positive
        // duration fades in, and 0 shows the toolbar at once.
        if (animationState == STATE_SHOW) {
            return;
        }

        toolbarView.animate().cancel();
        animationState = STATE_NONE;

        if (duration > 0) {
            animationState = STATE_SHOW;
            toolbarView.setVisibility(View.VISIBLE);
            toolbarView.animate().alpha(1.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationState = STATE_NONE;
                }
            });
        } else {
            toolbarView.setAlpha(1.0f);
            toolbarView.setVisibility(View.VISIBLE);
        }
    }

    private void hideToolbar(long duration) {
        // A positive duration fades to alpha 0 and makes the view INVISIBLE when the fade ends; 0
        // hides it at once. INVISIBLE keeps the toolbar's space in the layout.
        if (animationState == STATE_HIDE) {
            return;
        }

        toolbarView.animate().cancel();
        animationState = STATE_NONE;

        if (duration > 0) {
            animationState = STATE_HIDE;
            toolbarView.animate().alpha(0.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationState = STATE_NONE;
                    toolbarView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            toolbarView.setVisibility(View.INVISIBLE);
            toolbarView.setAlpha(0.0f);
        }
    }

    @Override
    protected void willDismiss(int dismissCode) {
        if (!sessionSaveEnabled) {
            return;
        }

        switch (collage.getGroupSubtype()) {
            case GROUP_SUBTYPE_AD_HOC:
                saveToLibrary(GROUP_SUBTYPE_AD_HOC);
                break;
            case GROUP_SUBTYPE_SUGGESTED:
                saveToLibrary(GROUP_SUBTYPE_SUGGESTED);
                break;
            case GROUP_SUBTYPE_SAVED:
                if (collageChanged) {
                    saveToLibrary(GROUP_SUBTYPE_SAVED);
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    protected void onVisible() {
        // onVisible and onHidden are paired: gallery enter and exit, suspend and resume
        // notifications, and low-profile UI set and cleared.
        super.onVisible();

        EventTracker eventTracker = EventTracker.getInstance();
        eventTracker.trackScreen("RealTimes_Collage");

        MediaScanController.getInstance().enterGallery();

        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);

        reloadData();
        showFirstPanZoomTip();
        setLowProfileUi();
    }

    @Override
    protected void onHidden() {
        // Puts the session counters into the event's generic fields before tracking it. For
        // example, two saves make paused true, and startIndex carries the cell count.
        collageEventParams.setActive(true);
        collageEventParams.setPaused(saveCount > 0);
        collageEventParams.setStartIndex(collage.getLayout().getCellCount());
        collageEventParams.setPageSize(addedItemCount);
        collageEventParams.setTotalCount(addedMediaCount);
        collageEventParams.setLimit(stickerCount);
        collageEventParams.setTagNames(groupNames);
        collageEventParams.setItemIds(stickerIds);
        collageEventParams.setHidden(layoutChanged);
        EventTracker.getInstance().trackCollage(collageEventParams);

        editTracker.setPhotoCount(collage.getPhotoCount());
        // Pending cell image loads are cancelled because the screen is no longer shown.
        collageView.cancelImageLoads();
        stickerCount = 0;
        NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
        MediaScanController.getInstance().exitGallery();
        getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        super.onHidden();
    }

    @Override
    public void onDestroyView() {
        // Buffered events and the dialog are released before the view references are nulled;
        // callbacks that run later check collageView for null.
        releasePendingEvents();

        dismissProgressDialog();

        collageView = null;
        menuButton = null;
        overlayEditorView = null;
        layoutAnchorView = null;
        toolbarView = null;

        CloudStickersManager.release();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Any button except edit-photo first turns edit-photo mode off; the edit-photo button
        // toggles it.
        if (viewId != ResourceIds.editPhotoButton && collageView != null) {
            collageView.setInEditPhotoMode(false);
        }
        if (viewId == ResourceIds.closeButton) {
            closeEditor();
        } else if (viewId == ResourceIds.shareButton) {
            showExportFlow();
        } else if (viewId == ResourceIds.menuButton) {
            showOptionsMenu();
        } else if (viewId == ResourceIds.addPhotosButton) {
            showAddMediaController();
        } else if (viewId == ResourceIds.bordersButton) {
            showBorderEditor();
        } else if (viewId == ResourceIds.stickersButton) {
            showStickerPicker();
        } else if (viewId == ResourceIds.resetButton) {
            resetCellTransforms();
        } else if (viewId == ResourceIds.editPhotoButton) {
            resetCollageView();
        } else if (viewId == ResourceIds.doneButton) {
            saveCollage();
        }
    }

    private void showExportFlow() {
        // The runnable opens the share controller, which saves to the library and shows progress.
        // When it finishes with RESULT_DONE, an error shows an alert; otherwise it counts a share
        // and shares the resulting item.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final CollageShareController shareController = new CollageShareController();
                shareController.setCollage(collage);
                shareController.setSaveToLibrary(true);
                shareController.setShowProgress(true);
                shareController.showModal(new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        setLowProfileUi();
                        if (result == RESULT_DONE) {
                            if (shareController.getError() != null) {
                                int messageId = StringIds.exportFailed;
                                OptionDialogController.showAlert(messageId, messageId, StringIds.okButton, null);
                                return;
                            }
                            editTracker.incShareCount();
                            MediaItem item = shareController.getMediaItem();
                            ShareController.getInstance().shareEntity(item, new MediaActionViewController());
                        }
                    }
                });
            }
        };

        // With cloud items, runWithConfirmation asks first only when the device is offline;
        // otherwise it runs at once.
        if (hasCloudItems) {
            runWithConfirmation(runnable,
                    StoryPlayerSession.getInstance().getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE
                    ? StringIds.offlineShareCollageMessage : StringIds.offlinePhotoMessage,
                    StringIds.shareAnywayButton);
        } else {
            runnable.run();
        }
    }

    private void showStickerPicker() {
        editTracker.incNavigateToStickersCount();
        final StickerPickerController pickerController = new StickerPickerController();
        pickerController.showModal(new PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                setLowProfileUi();

                if (result == RESULT_DONE) {
                    setCollageChanged(true);

                    Sticker selectedSticker = pickerController.getSelectedSticker();
                    PhotoCollageOverlay overlay = new StickerOverlay(pickerController.getSelectedSticker());
                    OverlayList overlayList = collage.getBorder();
                    if (DeviceType.getInstance().isTablet()) {
                        overlay.setScaleX(0.16f);
                        overlay.setScaleY(0.16f);
                    } else {
                        overlay.setScaleX(0.25f);
                        overlay.setScaleY(0.25f);
                    }
                    overlay.setX(0.5f);
                    overlay.setY(0.5f);
                    overlayList.addOverlay(overlay);
                    overlayEditorView.reloadItems();
                    collageEventParams.setGrouped(true);
                    stickerCount++;
                    // Add stickers to event tracking
                    stickerIds.add(Integer.valueOf(selectedSticker.getId()));
                    groupNames.add(selectedSticker.getGroupName());
                    editTracker.addSticker(selectedSticker);
                }

                collageEventParams.setSorted(true);
            }
        });
    }

    private void resetCollageView() {
        collageView.toggleEditPhotoMode();
    }

    private boolean canDismiss() {
        return true;
    }

    public void closeEditor() {
        // With close-after-save configured, this dismisses without a result code; otherwise it
        // dismisses with RESULT_OK. Analytics are reported first in both cases.
        if (canDismiss()) {
            reportAnalytics();

            if (AppConfigHolder.getAppConfig().shouldCloseAfterSave()) {
                dismiss();
            } else {
                dismiss(RESULT_OK);
            }
        }
    }

    private void reportAnalytics() {
        new EditorAnalytics().reportCollageEditor(getActivity(), editTracker);
    }

    private void saveCollage() {
        // The export callback may arrive off the UI thread, so its work is posted to the UI
        // thread. The photo is recorded only on success, but the save is counted even on error;
        // debug builds toast a message. onSaveFinished then decides whether to close.
        runSave(new CollageExporter.CompletionListener() {
            @Override
            public void onCompleted(CollageExporter exporter, PhotoCollage savedCollage, MediaItem item, Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (error == null) {
                            StoryPlayerSession.getInstance().addSavedPhoto(item);
                        }
                        saveTask = null;
                        editTracker.incSaveCount();
                        if (AppConfigHolder.getAppConfig().isDebugBuild()) {
                            int messageId = StoryPlayerSession.getInstance().getCollageDisplayContext() ==
                                    PhotoCollageViewer.CollageDisplayContext.COLLAGE
                                    ? StringIds.collageSavedMessage : StringIds.photoSavedMessage;
                            Toaster.show(getActivity(), messageId);
                        }
                        onSaveFinished(error);
                    }
                });
            }
        });
    }

    private void showOptionsMenu() {
        Menu menu = Menu.createMenu();
        // Item value 1 is the one menuControllerDidComplete handles. It is enabled only when there
        // are changes since the last save started and no export is running.
        menu.addItemFromResource(StringIds.saveMenuItem, 1).setEnabled(needsRefresh && saveTask == null);
        new MenuController(menu).show(menuButton, this);
    }

    private void showAddMediaController() {
        editTracker.incNavigateToAddPhotosCount();
        final AddPhotosController controller = new AddPhotosController();
        controller.initFromCollage(collage);
        controller.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                setLowProfileUi();

                if (result == RESULT_DONE) {
                    if (controller.isCloudSelected()) {
                        editTracker.setCloudPhotosAdded(true);
                    }
                    collageEventParams.setCloudSelected(controller.isCloudSelected());
                    addedItemCount += controller.getAddedItemCount();
                    addedMediaCount += controller.getAddedMediaCount();
                    setCollageChanged(true);
                    collage.addMediaItems(controller.getSelectedItems());
                    collage.replaceLayout(controller.getLayout());
                    reloadData();
                }
            }
        });
    }

    private void showBorderEditor() {
        editTracker.incNavigateToBordersCount();
        final BorderEditorController editor = new BorderEditorController();
        editor.initFromCollage(this.collage);
        editor.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                setLowProfileUi();

                if (result == RESULT_DONE) {
                    setCollageChanged(true);

                    // Update the border and cell padding
                    PhotoCollageBorder border = new PhotoCollageBorder(editor.getBorder());
                    PhotoCollageBorder oldBorder = collage.getLayout().getBorder();

                    if (border.getWidth() != oldBorder.getWidth()) {
                        editTracker.setBordersSizeChanged(true);
                    }
                    if (border.getColor() != oldBorder.getColor()) {
                        editTracker.setBordersColorChanged(true);
                    }
                    if (border.getSource() != oldBorder.getSource()) {
                        editTracker.setBordersTextureChanged(true);
                    }
                    if (editor.getScale() != collage.getLayout().getPadding()) {
                        editTracker.setBordersRadiusChanged(true);
                    }

                    collage.getLayout().setBorder(border);
                    collage.getLayout().setPadding(editor.getScale());
                    collageView.updateBorder();
                    collageView.updateCornerRadius();

                    // Mark event data is enabled based on the border type
                    boolean enabled = PhotoCollageBorder.Type.COLOR == border.getType();
                    collageEventParams.setEnabled(enabled);
                    collageEventParams.setQuery(enabled ? "" : border.getSource().getName());
                    int width = Math.round(border.getWidth() * EXPORT_SIZE);
                    collageEventParams.setOffset(width);
                    int scale = Math.round(editor.getScale() * EXPORT_SIZE);
                    collageEventParams.setCount(scale);
                }
            }
        });
    }

    private void resetCellTransforms() {
        // Counts a reset and asks the view to reset every cell's zoom and offset.
        editTracker.incResetCount();
        collageView.resetZoomAndOffset();
    }

    private void setCollageChanged(boolean changed) {
        // Only true has side effects: it updates the scene count and sets needsRefresh. False
        // clears just this flag.
        collageChanged = changed;
        if (changed) {
            collage.updateSceneCount();
            needsRefresh = true;
        }
    }

    private String getMediaPath(MediaItem item) {

        String mediaPath;
        if (UriFileCopier.isContentUrl(item.getAssetUrl()))
            mediaPath = item.getAssetUrl().getPath();
        else
        {
            Uri mediaUri = item.toUri(item.getAssetUrl());
            mediaPath = mediaUri != null ? mediaUri.toString() : null;
        }
        return mediaPath;
    }

    private int getEditButtonVisibility() {
        if (AppConfigHolder.getAppConfig().isCustomActionEnabled())
            return View.VISIBLE;
        else
            return View.GONE;
    }

    public void onSaveFinished(Throwable error) {
        // Acts only when close-after-save is configured: RESULT_OK on success, a plain dismiss on
        // error; otherwise the editor stays open.
        if (AppConfigHolder.getAppConfig().shouldCloseAfterSave()) {
            reportAnalytics();
            if (error == null) {
                dismiss(RESULT_OK);
            } else {
                dismiss();
            }
        }
    }

    private void notifyCustomAction(String customActionName) {
        // Runs only when custom actions are enabled and an editor action is registered.
        EditorCustomAction customAction = CustomActionRegistry.getEditorAction();
        if (AppConfigHolder.getAppConfig().isCustomActionEnabled() && customAction != null) {
            customAction.execute(EditorType.COLLAGES_EDITOR, EditorAction.CUSTOM_ACTION, customActionName);
        }
    }

    private void runSave(final CollageExporter.CompletionListener listener) {
        // The export works on a fresh copy of the collage, so the editor's copy can keep changing
        // while it runs. needsRefresh is cleared and saveCount incremented when the export starts.
        Runnable saveCollage = new Runnable() {
            @Override
            public void run() {
                showProgressDialog(StringIds.savingProgress);
                PhotoCollage privateCopy = new PhotoCollage(collage);
                needsRefresh = false;
                saveCount++;
                saveTask = new CollageExporter(getActivity(), privateCopy, EXPORT_SIZE);
                saveTask.start(false, new CollageExporter.ProgressListener() {
                    @Override
                    public void onProgress(CollageExporter exporter, final float progress) {
                        // Progress runs from 0 to 1 and is rounded up to a percent, e.g. 0.421
                        // gives 43. It is applied only while the activity is active and the dialog
                        // is showing.
                        DisplayUtils.runOnUiIfActive(getActivity(),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            int percentComplete = (int)Math.ceil(progress * 100);
                                            progressDialog.setProgress(percentComplete);
                                        }
                                    }
                                }
                        );
                    }
                }, listener);
            }
        };

        if (hasCloudItems) {
            runWithConfirmation(saveCollage,
                    StoryPlayerSession.getInstance().getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE
                    ? StringIds.offlineSaveCollageMessage : StringIds.offlinePhotoMessage,
                    StringIds.saveAnywayButton);
        } else {
            saveCollage.run();
        }
    }

    private void showProgressDialog(int messageId) {
        // An existing dialog is reused with a new message. It cannot be cancelled by back or
        // outside touches, so it stays until dismissProgressDialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        final Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }

        progressDialog = null;
    }

    private void setLowProfileUi() {
        getView().setSystemUiVisibility(getView().getSystemUiVisibility() | SYSTEM_UI_LOW_PROFILE);
    }

    public void replaceCellByUri(String parentUrl, String mediaUri) {
        // Replaces the first cell whose item's media path equals mediaUri and logs an error when
        // none match; mediaUri must not be null.
        for (int i = 0; i < collage.getLayout().getCellCount(); ++i) {
            MediaItem item = collage.getLayout().getCell(i).item;
            if (item != null && mediaUri.equals(getMediaPath(item))) {
                replaceCellPhoto(parentUrl, i);
                return;
            }
        }
        RtLog2.error(LOG_TAG, "Cannot find cell with uri=" + mediaUri);
    }

    public void replaceCellPhoto(String uri, int cellIndex) {
        // The new item takes the old item's place in both the collage's item list and the cell.
        // This relies on the old item being found by indexOf in that list.
        PhotoCollageCell cell = collage.getLayout().getCell(cellIndex);

        MediaItem origItem = cell.item;
        MediaItem item = MediaItemFactory.createItemWithGpid(uri, null, null);

        List<MediaItem> itemList = collage.getItems();
        int index = itemList.indexOf(origItem);
        itemList.set(index, item);
        cell.item = item;
        editTracker.incEditPhotoCount();
        reloadData();
    }


    private void releasePendingEvents() {
        // Cancel any delayed selection and release pending touch events
        if (delayedHandler != null) {
            delayedHandler.removeCallbacksAndMessages(null);
            delayedHandler = null;
        }
        for (MotionEvent me : pendingEvents) {
            me.recycle();
        }
        pendingEvents.clear();
    }

    private boolean selectOverlayAt(int x, int y) {
        // Screen coordinates from getRawX and getRawY are used, matching selectTwoFingerOverlay.
        // An overlay takes precedence, and the cell is looked up only when no overlay is hit.
        touchedCellIndex = -1;
        selectedOverlay = overlayEditorView.getOverlayAt(x, y);
        initialOverlayRotation = selectedOverlay != null ? selectedOverlay.getRotation() : 0;
        if (selectedOverlay == null) {
            touchedCellIndex = collageView.indexAt(x, y);
        }

        return (selectedOverlay != null || touchedCellIndex != -1);
    }

    private void selectTwoFingerOverlay(View v, MotionEvent event) {
        // Pointer 0 and 1 are converted to screen coordinates. Without an overlay, the cell at
        // their midpoint is used: touches at (100, 200) and (300, 400) give (200, 300).
        int[] loc = {0, 0};
        v.getLocationOnScreen(loc);
        int x0 = ((int) event.getX(0)) + loc[0];
        int y0 = ((int) event.getY(0)) + loc[1];
        int x1 = ((int) event.getX(1)) + loc[0];
        int y1 = ((int) event.getY(1)) + loc[1];

        // Select the overlay at the center of the two touches
        selectedOverlay = overlayEditorView.findOverlayAtCenter(x0, y0, x1, y1);
        initialOverlayRotation = selectedOverlay != null ? selectedOverlay.getRotation() : 0;

        // No overlay selected so check for a cell at the center
        if (selectedOverlay == null) {
            touchedCellIndex = collageView.indexAt((x0 + x1) / 2, (y0 + y1) / 2);
        }
    }

    private void reloadData() {
        // Reloads the cells from the data source and gives the overlay editor the collage's
        // current overlay list.
        collageView.reload();
        overlayEditorView.setLayout(collage.getBorder());
    }

    private void longPressCell(int index, MotionEvent event) {
        collageView.startCellDrag(index, event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true keeps the gesture detector following the rest of the sequence.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap on an overlay raises it. Setting TOUCH_DONE also keeps onScaleBegin from starting
        // a scale later in the same gesture.
        if (selectedOverlay != null && gestureMode == TOUCH_NONE) {
            gestureMode = TOUCH_DONE;
            if (collage.getBorder().moveToTop(selectedOverlay)) {
                overlayEditorView.refreshItems();
            }
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Dragging an overlay hides the toolbar, raises the overlay and moves it by the scroll
        // distance. Otherwise the touched cell's image is panned, and false means nothing was
        // under the finger.
        if (selectedOverlay != null) {
            gestureMode = TOUCH_PAN;
            if (isToolbarVisible()) {
                hideToolbar(TOGGLE_DURATION);
            }
            if (collage.getBorder().moveToTop(selectedOverlay)) {
                overlayEditorView.refreshItems();
            }
            overlayEditorView.moveOverlay(selectedOverlay, distanceX, distanceY);
            setCollageChanged(true);
            return true;
        } else if (touchedCellIndex != -1 && collageView != null) {
            gestureMode = TOUCH_PAN;
            collageEventParams.setSelected(true);
            return collageView.panCell(touchedCellIndex, distanceX, distanceY);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (collageView == null)
            return;
        int cell = collageView.indexAtEvent(e);
        // Drag to rearrange needs at least two cells. The overlay selection is cleared so
        // ACTION_UP does not treat the drag as an overlay move.
        if (cell != -1 && collage.getLayout().getCellCount() > 1) {
            selectedOverlay = null;
            longPressCell(cell, e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings only continue a pan of a cell, never an overlay.
        if (gestureMode == TOUCH_PAN && collageView != null && touchedCellIndex != -1) {
            return collageView.flingCell(touchedCellIndex, velocityX, velocityY);
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (selectedOverlay != null && collage.getBorder().moveToTop(selectedOverlay)) {
            overlayEditorView.refreshItems();
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double tap resets the zoom of the cell chosen by the delayed selection.
        if (collageView != null && touchedCellIndex != -1) {
            return collageView.resetZoom(touchedCellIndex);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public void onGlobalLayout() {
        // The collage view's frame is in its parent's coordinates, so it is translated from the
        // anchor view into the overlay editor. The stickers' content bounds then line up with the
        // collage on each layout pass.
        Rect draw = new Rect(collageView.getLeft(), collageView.getTop(), collageView.getRight(), collageView.getBottom());
        Rect mapped = DisplayUtils.translateRectToView(draw, layoutAnchorView, overlayEditorView);
        overlayEditorView.setContentBounds(mapped.left, mapped.top, mapped.right, mapped.bottom);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Scaling can begin only from TOUCH_NONE, so a gesture that already panned or tapped
        // cannot switch to scaling.
        if (gestureMode == TOUCH_NONE) {
            gestureMode = TOUCH_SCALE;
            return true;
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // An overlay gets the adjusted factor and hides the toolbar. A cell gets the raw factor
        // and focus point through zoomCell.
        if (collageView == null || gestureMode != TOUCH_SCALE) {
            return false;
        }
        if (selectedOverlay != null) {
            float factor = detector.getScaleFactor();
            factor = factor < 1 ? factor / HOVER_SCALE : factor * HOVER_SCALE;
            if (isToolbarVisible()) {
                hideToolbar(TOGGLE_DURATION);
            }
            overlayEditorView.scaleOverlay(selectedOverlay, factor);
            setCollageChanged(true);
            return true;
        } else if (touchedCellIndex != -1) {
            collageEventParams.setSelected(true);
            return collageView.zoomCell(touchedCellIndex, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Returns to TOUCH_NONE only if this gesture was a scale.
        if (gestureMode == TOUCH_SCALE) {
            gestureMode = TOUCH_NONE;
        }
    }

    @Override
    public void onRotation(RotationGestureDetector detector) {
        // Rotate the selected overlay by the two finger angle
        if (selectedOverlay != null) {
            if (isToolbarVisible()) {
                hideToolbar(TOGGLE_DURATION);
            }
            overlayEditorView.rotateOverlay(selectedOverlay, -initialOverlayRotation + detector.getAngle());
            setCollageChanged(true);
        }
    }

    private void setTouchMode(boolean zoomOrRotate) {
        // Chooses the handlers, then replays the buffered events through them in order, so they
        // see the gesture from its ACTION_DOWN. The buffer and any pending delayed selection are
        // then released.
        gestureMode = TOUCH_NONE;

        if (zoomOrRotate) {
            // The method reference adapts the scale detector to TouchListener; the rotation
            // detector is passed directly as the second handler.
            activeTouchHandler = scaleDetector::onTouchEvent;
            secondaryTouchHandler = rotateDetector;
        } else {
            activeTouchHandler = longPressDetector;
            secondaryTouchHandler = null;
        }

        // Forward the pending events to the selected touch listeners
        for (MotionEvent me : pendingEvents) {
            activeTouchHandler.onTouchEvent(me);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(me);
            }
        }

        releasePendingEvents();
    }

    private void startDelayedTapSelection(@NonNull final MotionEvent event) {
        // Cache all touch events that precede selection and forward them to the touch handler once set
        pendingEvents.clear();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        delayedHandler = new Handler();
        delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the touch times-out select an overlay and set the detector that will receive touch events
                selectOverlayAt(x, y);
                setTouchMode(false);
            }
        }, HOLD_THRESHOLD);

    }

    private void runWithConfirmation(final Runnable run, int titleId, int messageId) {
        // When offline, a confirmation using the given strings is shown and the runnable runs only
        // on RESULT_DONE; when connected it runs at once.
        if (!NetworkMonitor.getInstance().isConnected4()) {
            OptionDialogController.showConfirmation(StringIds.offlineTitle, titleId, messageId,
                    StringIds.cancelButton, null, new PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                            if (result == RESULT_DONE) {
                                run.run();
                            }
                        }
                    });
        } else {
            run.run();
        }
    }

    private void saveToLibrary(int subtype) {
        // Ad hoc collages get an insertion date. Every collage is then marked as the saved
        // subtype, given a time-stamped artwork URL and reconciled into the library under the
        // given subtype. The artwork is then requested at cell size with an empty listener. Any
        // exception is logged at debug level and swallowed.
        try {
            if (collage.getGroupSubtype() == GROUP_SUBTYPE_AD_HOC) {
                collage.setLibraryInsertionDate(new Date());
            }

            collage.setGroupSubtype(GROUP_SUBTYPE_SAVED);
            collage.setArtworkURL(ImageManager.getStoryUrl(collage, System.currentTimeMillis()));
            collage.resolveVirtualItems();

            List list = new ArrayList<>();
            list.add(collage);
            MediaLibrary.getInstance().reconcileStories(list, null, 16, subtype, 4, null);

            collageSaved = true;

            int cellSize = computeCellSize();
            ImageManager.getInstance().load(collage.getArtworkURL(), cellSize, cellSize, 2, null, new ImageRequestListener() {
                @Override
                public void imageRequestDidComplete(ImageRequest request, DecodedImage decodedImage, Throwable exception) {
                }
            });
            Thread.sleep(100);
        } catch (Exception exception) {
            RtLog2.debug("RP-Application", "saved failed: " + exception);
        }
    }

    private void showFirstPanZoomTip() {
        // The preference defaults to true, so the tip shows on the first visit; storing false
        // stops it after that.
        if (PreferenceStore.getBoolean2("collage.editor.first.panzoom.tip.done", true)) {
            PreferenceStore.putBoolean("collage.editor.first.panzoom.tip.done", false);
            Toaster.show(getActivity(), StringIds.panZoomTip);
        }
    }

    private int computeCellSize() {
        // Phones use no margin. A tablet view of 1200 x 1920 with a 40-pixel margin gives 1200 -
        // 80 = 1120.
        int marginSize = isPhone() ? 0 :
                getResources().getDimensionPixelSize(isLandscape() ? DimenIds.collageMarginLandscape : DimenIds.collageMarginPortrait);
        int screenWidth = getView().getWidth();
        int screenHeight = getView().getHeight();
        int minScreenDimension = Math.min(screenWidth, screenHeight) - (2 * marginSize);
        return minScreenDimension;
    }

    public void setCollage(PhotoCollage collage) {
        // Keeps a copy of the caller's collage. Suggested and ad hoc collages start as changed,
        // saved ones as unchanged, and any other subtype throws. hasCloudItems is set as soon as
        // any item is not on the device.
        this.collage = new PhotoCollage(collage);
        switch (this.collage.getGroupSubtype()) {
            case GROUP_SUBTYPE_SUGGESTED:
            case GROUP_SUBTYPE_AD_HOC:
                setCollageChanged(true);
                break;
            case GROUP_SUBTYPE_SAVED:
                setCollageChanged(false);
                break;
            default:
                throw new IllegalArgumentException();
        }

        // Determine session-level params
        for (MediaItem item : this.collage.getItems()) {
            if (!item.isOnLocalDevice()) {
                hasCloudItems = true;
                break;
            }
        }

        // Set whatever the subtype, so the menu's save item starts enabled.
        needsRefresh = true;
    }
}
