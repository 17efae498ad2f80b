/*
 * Shows a scaled preview of the editor's bitmap with an editable text box over it. The user can
 * drag, resize and recolor the text, and on Done it is drawn into a full-size copy of the source
 * bitmap on a background thread. onCreateView wires the views, dimension values and touch
 * listeners. onResume registers a global layout listener; its callback marks the fragment ready
 * and loads the host bitmap, and after that every root layout change runs updateLayout. Text
 * position is kept as fractions of the container, and textSize is stored divided by the preview's
 * image-matrix scale, so on screen it always shows as textSize times that scale.
 */
package com.altarel.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;
import com.altarel.IMP.photoeditor.filters.FilterAdapter;
import com.altarel.IMP.photoeditor.filters.FilterSelectionListener;
import com.altarel.IMP.ui.text.DownloadedFont;
import com.altarel.IMP.ui.text.DownloadedFontsManager;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import app.media4.BitmapScaler;
import app.media4.FontDownloadListener;
import app.media4.FontListAdapter;
import app.media4.KeyboardVisibilityDetector;

/**
 * Receives layout callbacks, color choices from the bottom list, and touches from four views. It
 * hands finished renders back to the inherited editor.
 */
public class TextOverlayFragment extends EditorViewFragmentBase implements ViewTreeObserver.OnGlobalLayoutListener,
        FilterSelectionListener, View.OnTouchListener, View.OnLayoutChangeListener
{
    View container;
    ScaleGestureDetector scaleDetector;
    GestureDetector dragDetector, zoomDetector;

    View textBox;
    private View dragHandle, textPanel;
    private FilterAdapter filterAdapter;

    private TextView fontNameView;
    private EditText textInput;
    /**
     * Added to the bottom guideline's end margin in syncTextToImage, which lifts the overlay's
     * lower edge by this many pixels.
     */
    private int verticalOffset = 0;
    /**
     * Added to the measured text width and height in computeBoxSize, so the box is larger than its
     * text.
     */
    private float paddingX, paddingY;
    /**
     * scaling is set in onScaleBegin when no drag is active and cleared when a single pointer
     * lifts. dragging is set once a drag passes the slop or a handle resize starts, and cleared on
     * ACTION_UP. handleDrag marks a touch that began on dragHandle. ready is true between
     * onGlobalLayout and onPause, and gates the preview work in setSourceBitmap.
     */
    private boolean scaling, dragging, handleDrag, ready;
    private View rootView;
    private ImageView imageView;
    private View loadingContainer;
    private FadingProgressBar progressBar;
    /**
     * previewBitmap is the source scaled to fit 70% of the ImageView and is what the user edits
     * over; sourceBitmap keeps full resolution for the final render.
     */
    private Bitmap previewBitmap;
    private Bitmap sourceBitmap;
    private RecyclerView fontList;
    private int currentFontId;
    private DownloadedFontsManager fontsManager;
    private int previewWidth, previewHeight;
    /**
     * positionX and positionY are the text centre as fractions 0..1 of the container. textSize is
     * in sp before the image scale is applied. All three defaults are replaced in onCreateView or
     * by gestures.
     */
    private float textSize = 24, positionX = 0.5f, positionY = 0.5f;
    private AlertDialog fontDialog;
    /**
     * Divisor for scroll-based resizing: a 14 px upward scroll with 140 gives a factor of 1.1.
     */
    private float scrollSensitivity = 140f;
    float maxTextSize = 40, minTextSize = 10;
    private ColorFilterOption colorOption = ColorFilterOption.WHITE;
    /**
     * Snapshot taken when a drag or handle resize starts; later moves are measured from these
     * values rather than accumulated per event.
     */
    private float dragStartX = 0, dragStartY = 0, startPositionX = 0.5f, startPositionY = 0.5f, startTextSize = 1;
    /**
     * Only move events from the pointer that started the drag change position or size.
     */
    private int pointerId;
    private KeyboardVisibilityDetector modeHelper;
    /**
     * Ensures the one-time division of textSize by the display scale happens once per created
     * view; onCreateView resets it.
     */
    private boolean textSizeScaled;

    /**
     * Reads the ImageView's image matrix to find the drawable's on-screen size and centres it with
     * equal margins, then moves the four guidelines so the overlay area matches the shown image.
     * For example, a 1000 px wide view showing a 500 px drawable at scale 1.6 gives an 800 px
     * image and 100 px on each side. The ConstraintSet is skipped when the margins have not moved.
     * Each applyTo relayouts the root, and onLayoutChange calls back here.
     */
    private void syncTextToImage() {
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        float f = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        int newWidth = Math.round(imageView.getDrawable().getIntrinsicWidth() * f);
        int newHeight = Math.round(imageView.getDrawable().getIntrinsicHeight() * scaleY);
        // Integer halving drops the odd pixel: a 1000 wide view and an 801 wide image give 99 on
        // each side.
        int marginleft = (imageView.getWidth() - newWidth) / 2, marginright = marginleft;
        int top = (imageView.getHeight() - newHeight) / 2, bottom = top + verticalOffset;
        if (marginleft != lastBounds.left
                || top != lastBounds.top
                || marginright != lastBounds.right
                || top != lastBounds.bottom) {
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) rootView);
            applyConstraints(set, marginleft, top, marginright, bottom);
            lastBounds = new Rect(marginleft, top, marginright, top);
            set.applyTo((ConstraintLayout) rootView);
            // The displayed size follows the image scale, so text grows and shrinks with the
            // preview.
            textInput.setTextSize(textSize * f);
        }
    }

    /**
     * Turns the fractional centre into FrameLayout margins around a box of computeBoxSize's size.
     * With a 1000x800 container, a 200x60 box and position (0.5, 0.25), the margins are left 400,
     * right 400, top 170 and bottom 570. The layout params are written only when a margin changed.
     */
    private void positionTextBox() {
        Rect rect = computeBoxSize();
        int leftMargin = Math.round(container.getWidth() * positionX - rect.width() / 2f);
        int topMargin = Math.round(container.getHeight() * positionY - rect.height() / 2f);
        int rightMargin = container.getWidth() - rect.width() - leftMargin;
        int bottomMargin = container.getHeight() - rect.height() - topMargin;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textBox.getLayoutParams();
        if (lp.leftMargin != leftMargin
                || lp.rightMargin != rightMargin
                || lp.topMargin != topMargin
                || lp.bottomMargin != bottomMargin) {
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;
            lp.rightMargin = rightMargin;
            lp.bottomMargin = bottomMargin;
            lp.width = rect.width();
            lp.height = rect.height();
            textBox.setLayoutParams(lp);
        }
    }

    /**
     * The result sits at the origin, and its size is the larger of the box's current size and the
     * measured text plus padding. Because of that, the box never gets smaller than the view
     * already is.
     */
    private Rect computeBoxSize() {
        Rect res = new Rect(0, 0, 0, 0);
        int width = Math.round(measureTextWidth() + paddingX);
        int height = Math.round(measureTextHeight() + paddingY);
        res.right = Math.max(textBox.getWidth(), width);
        res.bottom = Math.max(textBox.getHeight(), height);
        return res;
    }

    private void setupGestures() {
        // The system touch slop in pixels is used as the threshold for starting a drag.
        final float detectionSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // vertical scrolling resizes the text
        zoomDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the current y, so an upward scroll is positive
                // and enlarges the text; the result is clamped to the min and max sizes.
                float deltaFactor = (distanceY / scrollSensitivity + 1);
                textSize = Math.max(minTextSize, Math.min(maxTextSize, textSize * deltaFactor));

                float[] values = new float[9];
                imageView.getImageMatrix().getValues(values);
                float f = values[Matrix.MSCALE_X];
                textInput.setTextSize(textSize * f);

                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });

        // single finger drag
        dragDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // dragging the handle resizes the text by vertical movement
                if (handleDrag) {
                    // The first scroll event of a handle gesture records the start point, position
                    // and size, and drops focus from the input.
                    if (!dragging) {
                        dragging = true;
                        pointerId = e2.getPointerId(e2.getActionIndex());
                        dragStartX = e1.getRawX();
                        dragStartY = e1.getRawY();
                        startPositionX = positionX;
                        startPositionY = positionY;
                        startTextSize = textSize;
                        textInput.clearFocus();
                    }
                    // e1 is the gesture's down event, so comparing it with dragStartY ties the
                    // resize to the gesture that started it. Moving 125 px up gives a factor of
                    // 1.5, so a size of 20 becomes 30 before clamping.
                    if (dragStartY == e1.getRawY() && dragging && (pointerId == e2.getPointerId(e2.getActionIndex()))) {
                        float dragPx = dragStartY - e2.getRawY();
                        float deltaFactor = 1 + dragPx / 250.0f;
                        textSize = Math.max(minTextSize, Math.min(maxTextSize, startTextSize * deltaFactor));

                        float[] values = new float[9];
                        imageView.getImageMatrix().getValues(values);
                        float f = values[Matrix.MSCALE_X];
                        textInput.setTextSize(textSize * f);
                    }
                }

                // Returns before any box movement while a pinch runs or during a handle resize, so
                // these gestures never move the text.
                if (scaling || scaleDetector.isInProgress() || handleDrag)
                    return false;

                float deltaX = e1.getRawX() - e2.getRawX();
                float deltaY = e1.getRawY() - e2.getRawY();
                // A drag starts only with one pointer and a squared distance between slop² and
                // 25000·slop². With a slop of 8, that means a move between 8 and about 1265 px.
                if (!dragging
                        && e1.getPointerCount() == 1
                        && e2.getPointerCount() == 1
                        && deltaX * deltaX + deltaY * deltaY > (detectionSlop * detectionSlop)
                        && deltaX * deltaX + deltaY * deltaY < 25000.0f * (detectionSlop * detectionSlop)) {

                    dragging = true;
                    pointerId = e2.getPointerId(e2.getActionIndex());
                    dragStartX = e1.getRawX();
                    dragStartY = e1.getRawY();
                    startPositionX = positionX;
                    startPositionY = positionY;
                    textInput.clearFocus();
                }

                if (dragging && pointerId == e2.getPointerId(e2.getActionIndex())) {
                    // Raw movement is divided by the container size and clamped. A 100 px move
                    // right in a 1000 px container takes 0.5 to 0.6. The layout request leads to
                    // onLayoutChange, which repositions the box.
                    positionX = Math.max(0, Math.min(1, startPositionX + (e2.getRawX() - dragStartX) / container.getWidth()));
                    positionY = Math.max(0, Math.min(1, startPositionY + (e2.getRawY() - dragStartY) / container.getHeight()));
                    container.requestLayout();
                }

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!dragging) {
                    // show keyboard on tap
                    textInput.requestFocus();
                    showKeyboard(textInput, 0);
                    return true;
                }
                return super.onSingleTapUp(e);
            }
        });
    }

    /**
     * Pinch resizing multiplies textSize by the detector's per-event factor and clamps it; for
     * example, 20 × 1.05 gives 21. Events count only while scaling is set.
     */
    private class ScaleListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (scaling) {
                float scale = detector.getScaleFactor();

                float targetSize = textSize * scale;
                textSize = Math.max(minTextSize, Math.min(maxTextSize, targetSize));

                float[] values = new float[9];
                imageView.getImageMatrix().getValues(values);
                float f = values[Matrix.MSCALE_X];
                textInput.setTextSize(textSize * f);
            }
            return scaling;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch cannot begin while a drag is running; returning false makes the detector
            // ignore the gesture.
            if (!dragging)
                scaling = true;
            return scaling;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Measures with the same sp-to-pixel size the EditText uses on screen and with its current
     * typeface. When the text is empty it measures the hint instead, so an empty box still has a
     * width.
     */
    private float measureTextWidth() {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        tp.setTextSize(spToPx(textSize * values[Matrix.MSCALE_X], getContext()));
        tp.setTypeface(textInput.getTypeface());
        String text = textInput.getText().toString();
        if (!IMPUtil.isNotEmpty(text) && textInput.getHint() != null)
            text = textInput.getHint().toString();

        return tp.measureText(text);
    }

    private int measureTextHeight() {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        tp.setTextSize(spToPx(textSize * values[Matrix.MSCALE_X], getContext()));
        tp.setTypeface(textInput.getTypeface());
        // Bottom minus top of the font metrics gives the full line extent for this size and
        // typeface, whatever the text is.
        Paint.FontMetrics fm = tp.getFontMetrics();
        return Math.round(fm.bottom - fm.top);
    }

    /**
     * Returns early until the preview is set, since the matrix and drawable are needed. It shows
     * the text panel while the keyboard is up and the font list otherwise. Guidelines are synced
     * before the box is placed inside the container.
     */
    private void updateLayout() {
        if (imageView == null || imageView.getDrawable() == null)
            return;

        if (modeHelper.isKeyboardVisible()) {
            fontList.setVisibility(View.GONE);
            textPanel.setVisibility(View.VISIBLE);
        } else {
            fontList.setVisibility(View.VISIBLE);
            textPanel.setVisibility(View.GONE);
        }

        syncTextToImage();
        positionTextBox();
    }

    /**
     * Uses the display metrics, so the result depends on screen density and the user's font scale.
     */
    public static float spToPx(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * A null bitmap is ignored. The bitmap is always stored, but the preview is built only once
     * ready is set, when the ImageView has a measured size. Removing the global layout listener
     * stops further onGlobalLayout calls after a successful load.
     */
    private void setSourceBitmap(Bitmap bmp) {
        if (bmp == null)
            return;

        sourceBitmap = bmp;

        if (!ready)
            return;

        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int targetWidth = (int) (imageView.getWidth() * 0.7f);
        int targetHeight = (int) (imageView.getHeight() * 0.7f);
        previewBitmap = BitmapScaler.scaleFit(sourceBitmap, targetWidth, targetHeight);
        previewWidth = previewBitmap.getWidth();
        previewHeight = previewBitmap.getHeight();
        imageView.setImageBitmap(previewBitmap);

        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        float scaleFactor = values[Matrix.MSCALE_X];
        if (scaleFactor != 0 && !textSizeScaled) {
            textSizeScaled = true;
            // Divides once by the display scale so that textSize * scale, the size the EditText shows,
            // keeps the resource value. Example: 24 at scale 1.5 is stored as 16 and shown at 24.
            // The zero check avoids a division by zero.
            textSize = textSize / scaleFactor;
        }

        // Hides the spinner that onCreateView showed.
        setLoading(false);
    }

    /**
     * Selections from this list arrive in onColorFilterSelected.
     */
    private void setupFontList(View root) {
        fontList = root.findViewById(ResourceIds.idFilterList);
        fontList.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.HORIZONTAL, false));
        filterAdapter = new FilterAdapter(true);
        filterAdapter.setListener(this);
        fontList.setAdapter(filterAdapter);
    }

    /**
     * Inflates the layout, binds views, and reads the dimension resources into the size, padding
     * and sensitivity fields. It registers this fragment as the touch listener of four views and
     * leaves the spinner on until a bitmap arrives.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.layoutTextOverlay, container, false);
        rootView.setClickable(true);

        loadingContainer = rootView.findViewById(ResourceIds.idLoadingContainer);
        progressBar = rootView.findViewById(ResourceIds.idProgressBar);

        TextView textTitle = rootView.findViewById(ResourceIds.idTitleText);
        textTitle.setText(StringIds.textOverlayTitle);

        fontsManager = new DownloadedFontsManager(getContext());
        currentFontId = fontsManager.getDefaultFont().getId();

        textPanel = rootView.findViewById(ResourceIds.idTextPanel);
        fontNameView = rootView.findViewById(ResourceIds.idFontName);
        fontNameView.setText(fontsManager.getDefaultFont().getFamily());
        fontNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                // getContext returns null once the fragment is detached, so no dialog is built
                // then.
                if (context == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View dialog = getLayoutInflater().inflate(LayoutIds.layoutFontDialog, null);
                builder.setView(dialog);
                builder.setTitle(context.getResources().getString(StringIds.fontDialogTitle));
                RecyclerView dialogList = dialog.findViewById(ResourceIds.idFontList);

                // Choosing a font applies its typeface and closes the dialog. It also stores the
                // id that the Done handler reports in the broadcast event. fontDialog is assigned
                // by builder.show before any choice can be made.
                FontDownloadListener listener = new FontDownloadListener() {

                    @Override
                    public void onFontDownloaded(DownloadedFont font) {
                        textInput.setTypeface(font.getTypeface());
                        fontDialog.cancel();
                        currentFontId = font.getId();
                        fontNameView.setText(font.getFamily());
                    }
                };
                FontListAdapter adapter = new FontListAdapter(fontsManager.getFonts(), context, currentFontId, listener);
                dialogList.setAdapter(adapter);
                dialogList.setLayoutManager(new LinearLayoutManager(context));
                fontDialog = builder.show();
            }
        });
        rootView.findViewById(ResourceIds.idCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.onEditResultCancel();
            }
        });

        updateControlVisibility(rootView);

        rootView.findViewById(ResourceIds.idDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Shows the spinner and disables the button so the render starts once per press.
                setLoading(true);
                view.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bmp = null;
                        Exception error = null;
                        try {
                            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                            tp.setColor(ColorFilterOption.getColor(colorOption));
                            // Maps preview-drawable pixels to source pixels, so the output text
                            // keeps its size relative to the image. A 4000 px source with an 800
                            // px preview gives a factor of 5, and a stored size of 16 becomes 80
                            // sp.
                            float factor = (float) sourceBitmap.getWidth() / imageView.getDrawable().getIntrinsicWidth();
                            float textPixel = textSize * factor;
                            float px = spToPx(textPixel, getContext());
                            tp.setTextSize(px);
                            tp.setTypeface(textInput.getTypeface());
                            String text = textInput.getText().toString();
                            float width = tp.measureText(text);

                            bmp = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
                            Canvas c = new Canvas(bmp);
                            c.drawBitmap(sourceBitmap, 0, 0, new Paint());
                            // x centres the measured width on positionX. y places the baseline
                            // half the text size below positionY, then raises it by half the
                            // descent. For a 3000 px tall image at 0.5 with a 100 px size, that is
                            // 1550 minus half the descent.
                            float x = positionX * sourceBitmap.getWidth() - width / 2;
                            float y = positionY * sourceBitmap.getHeight() + px / 2;
                            y -= 0.5f * tp.getFontMetrics().descent;
                            c.drawText(text, 0, text.length(), x, y, tp);
                        } catch (Exception ex) {
                            error = ex;
                        }

                        // The colour and font family are recorded on the worker thread. The result
                        // is delivered on the UI thread through postOnUI, after the keyboard is
                        // hidden.
                        if (editor != null) {
                            editor.getBroadcastEvent().setTextColor(colorOption);
                            editor.getBroadcastEvent().setTextFont(fontsManager.getFont(currentFontId).getFamily());
                            final Bitmap resultBitmap = bmp;
                            final Exception resultError = error;
                            editor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    hideKeyboard();
                                    editor.onEditResult(resultBitmap, resultError);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        imageView = rootView.findViewById(ResourceIds.idImageView);

        textInput = rootView.findViewById(ResourceIds.idTextInput);

        this.container = rootView.findViewById(ResourceIds.idTextContainer);
        textBox = rootView.findViewById(ResourceIds.idTextBox);
        setupFontList(rootView);

        // Dimension values come back in pixels for this display. textSize is reset and
        // textSizeScaled cleared, so setSourceBitmap divides it once more for this view.
        setLoading(true);
        verticalOffset = Math.round(getResources().getDimension(DimenIds.dimenVerticalOffset));
        paddingX = Math.round(getResources().getDimension(DimenIds.dimenPaddingX));
        paddingY = Math.round(getResources().getDimension(DimenIds.dimenPaddingY));
        scrollSensitivity = getResources().getDimension(DimenIds.dimenScrollSensitivity);
        maxTextSize = getResources().getDimension(DimenIds.dimenMaxTextSize);
        minTextSize = getResources().getDimension(DimenIds.dimenMinTextSize);
        textSize = getResources().getDimension(DimenIds.dimenTextSize);
        textSizeScaled = false;
        dragHandle = rootView.findViewById(ResourceIds.idDragHandle);

        // All four views share onTouch, which routes events by view.
        textInput.setOnTouchListener(this);
        this.container.setOnTouchListener(this);
        imageView.setOnTouchListener(this);
        dragHandle.setOnTouchListener(this);

        setupGestures();
        return rootView;
    }

    @Override
    public void notifyImageReady(Bitmap bitmap, boolean last) {
        setSourceBitmap(bitmap);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fontsManager != null)
            fontsManager.release();
    }

    @Override
    public void onDetach() {
        // Clears the adapter's listener so list selections no longer reach this fragment.
        super.onDetach();
        if (filterAdapter != null)
            filterAdapter.setListener(null);
    }

    @Override
    public void onGlobalLayout() {
        ready = true;
        modeHelper = new KeyboardVisibilityDetector(rootView);

        // load the host's current bitmap on the UI thread
        if (editor != null)
            editor.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (editor != null) {
                        setSourceBitmap(editor.getBitmap());
                        // From here on, every root layout change reruns updateLayout.
                        rootView.addOnLayoutChangeListener(TextOverlayFragment.this);
                        updateLayout();
                    }
                }
            });
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        rootView.removeOnLayoutChangeListener(this);
        ready = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private Rect lastBounds = new Rect(0, 0, 0, 0);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!dragging && v == imageView) {
            if (modeHelper.isKeyboardVisible()) {
                textInput.clearFocus();
                hideKeyboard();
                return true;
            } else {
                return scaleDetector.onTouchEvent(event);
            }
        } else if (v != textInput && v != dragHandle) {
            return false;
        }
        return handleTouch(event, v);
    }

    private boolean isSingleTouchDown(MotionEvent e) {
        // Requires one pointer, with the action bits fitting inside UP, POINTER_UP or CANCEL;
        // handleTouch uses this to end scaling.
        return e.getPointerCount() == 1 && (hasAction(e, MotionEvent.ACTION_UP)
                || hasAction(e, MotionEvent.ACTION_POINTER_UP)
                || hasAction(e, MotionEvent.ACTION_CANCEL));
    }

    // true when the event's action bits are all contained in the given action value
    private boolean hasAction(MotionEvent e, int action) {
        return (e.getAction() | action) == action;
    }

    /**
     * Steps run in a fixed order. A single-pointer end clears scaling first, then ACTION_UP
     * finishes a drag and passes the up event to the drag detector. While the keyboard is visible,
     * it returns false so the EditText handles touches itself. Otherwise, handle touches start a
     * resize, other touches feed the scale detector, and single-pointer or ongoing-drag events
     * feed the drag detector.
     */
    private boolean handleTouch(MotionEvent event, View view) {

        int action = event.getActionMasked();
        if (isSingleTouchDown(event)) {
            scaling = false;
        }

        if (!scaling && dragging && action == MotionEvent.ACTION_UP) {
            dragging = false;
            handleDrag = false;
            return dragDetector.onTouchEvent(event);
        }

        if (!modeHelper.isKeyboardVisible()) {

            if (!dragging) {
                if (view == dragHandle && !scaling && !scaleDetector.isInProgress()) {
                    handleDrag = true;
                    dragDetector.onTouchEvent(event);
                } else {
                    scaleDetector.onTouchEvent(event);
                }
            }
            // Reads as: dragging, or else no pinch is active and exactly one pointer is down.
            if (dragging || !(scaling || scaleDetector.isInProgress()) && event.getPointerCount() == 1)
                dragDetector.onTouchEvent(event);

            return true;
        }
        return false;
    }

    /**
     * Swaps the bottom controls to the text panel at once instead of waiting for updateLayout's
     * keyboard check.
     */
    public final void showKeyboard(View view, int flags) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, flags);
        fontList.setVisibility(View.GONE);
        textPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the root view's window token and brings the font list back.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        fontList.setVisibility(View.VISIBLE);
        textPanel.setVisibility(View.GONE);
    }

    private void setLoading(boolean isLoading) {
        loadingContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading)
            progressBar.show();
        else
            progressBar.hide();
    }

    /**
     * Left and top are distances from the layout's start edges; right and bottom are distances
     * from its end edges.
     */
    private void applyConstraints(ConstraintSet cs, int left, int top, int right, int bottom) {
        cs.setGuidelineBegin(ResourceIds.idGuideLeft, left);
        cs.setGuidelineEnd(ResourceIds.idGuideRight, right);
        cs.setGuidelineBegin(ResourceIds.idGuideTop, top);
        cs.setGuidelineEnd(ResourceIds.idGuideBottom, bottom);
    }

    @Override
    public void onColorFilterSelected(ColorFilterOption option) {
        colorOption = option;
        textInput.setTextColor(ColorFilterOption.getColor(option));
    }
}
