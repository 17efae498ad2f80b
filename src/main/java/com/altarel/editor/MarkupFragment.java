/*
 * Hosts the markup step. The user draws pens and shapes over a scaled preview of the editor's
 * image in a MarkupView, choosing tool, color and width. On apply, the strokes are rendered onto
 * the full image on a background thread. The preview is built only after a global layout pass
 * gives the preview view its size, and the fragment registers for that pass on each resume. Tool
 * buttons, the width slider and the color list all funnel into applyStroke, and usage counts are
 * added to the editor's broadcast event when the result is produced.
 */
package com.altarel.editor;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media4.BitmapScaler;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;
import com.altarel.IMP.photoeditor.filters.FilterAdapter;
import com.altarel.IMP.photoeditor.filters.FilterSelectionListener;
import com.altarel.IMP.photoeditor.markup.MarkupToolType;
import com.altarel.IMP.photoeditor.markup.MarkupView;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.Map;

public class MarkupFragment extends EditorViewFragmentBase
        implements ViewTreeObserver.OnGlobalLayoutListener, FilterSelectionListener, MarkupView.UndoRedoListener {
    /**
     * Set by onGlobalLayout and cleared in onPause. While it is false, updatePreview only stores
     * the incoming image.
     */
    private boolean layoutReady;
    private FadingProgressBar progressBar;
    private ImageView previewImage;
    private MarkupView markupView;
    private RecyclerView filterList;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private View loadingView;
    private FilterAdapter filterAdapter;
    private SeekBar strokeSeekBar;
    /**
     * These initial settings match the solid pen preset its button applies: width 3, fully opaque,
     * white.
     */
    private MarkupToolType toolType = MarkupToolType.SOLID;
    private ColorFilterOption strokeColor = ColorFilterOption.WHITE;
    private int strokeWidth = 3;
    private int strokeAlpha = 255;
    private Map<MarkupToolType, ImageButton> toolButtons;
    private Bitmap previewBitmap;
    private Bitmap sourceBitmap;
    /**
     * One counter object for the fragment's lifetime. Tool, undo and redo taps accumulate here
     * until apply.
     */
    private PhotoEditorBroadcastEvent.MarkupCounts analytics = new PhotoEditorBroadcastEvent.MarkupCounts();

    private void setLoading(boolean value) {
        loadingView.setVisibility(value ? View.VISIBLE : View.GONE);
        if (value)
            this.progressBar.show();
        else {
            this.progressBar.hide();
        }
    }

    /**
     * Packs alpha into the top byte of an ARGB int over a fixed RGB per option. For example, WHITE
     * at 0x7f gives 0x7FFFFFFF, and BLACK at 255 gives 0xFF000000. NONE draws as white and
     * BLACK_AND_WHITE as black. The callers shown pass only 0xff or 0x7f.
     */
    private static int colorWithAlpha(ColorFilterUtils.ColorFilterOption colorFilterOption, int alpha) {
        switch (colorFilterOption) {
            case BLACK:
            case BLACK_AND_WHITE:
                return alpha << 24;
            case BLUE:
                return (alpha << 24) | 0x0088FF;
            case GREEN:
                return (alpha << 24) | 0x7ED321;
            case NONE:
            case WHITE:
                return (alpha << 24) | 0xFFFFFF;
            case PINK:
                return (alpha << 24) | 0xFF00BC;
            case PURPLE:
                return (alpha << 24) | 0x9013FE;
            case RED:
                return (alpha << 24) | 0xFF0033;
            case YELLOW:
                return (alpha << 24) | 0xFFAA00;
            default:
                throw new IllegalArgumentException("Illegal option");
        }
    }

    private Bitmap renderMarkup(Bitmap sourceMap) {
        return markupView.renderAll(sourceMap);
    }

    /**
     * Configures colour and width for the current toolType, so toolType must already hold the new
     * tool when switching.
     */
    private void applyStroke(int width, ColorFilterOption color, int alpha) {
        int colorAnswer = colorWithAlpha(color, alpha);
        markupView.configureTool(toolType, colorAnswer, width);
    }

    /**
     * The list's adapter reports colour picks to onColorFilterSelected.
     */
    private void setupFilters(View v) {
        filterList = (RecyclerView) v.findViewById(ResourceIds.colorFilterList);
        filterList.setLayoutManager(new LinearLayoutManager(v.getContext(), RecyclerView.HORIZONTAL, false));
        filterAdapter = new FilterAdapter(true);
        filterAdapter.setListener(this);
        filterList.setAdapter(filterAdapter);
    }

    /**
     * Brings the slider, button highlights, stroke settings and the MarkupView's tool into line.
     * The slider holds twice the width: width 12 becomes progress 24, which onProgressChanged maps
     * back to 12. A setProgress call from code arrives with fromUser false, so it does not apply
     * the stroke a second time.
     */
    private void selectTool(MarkupToolType type) {
        strokeSeekBar.setProgress(strokeWidth * 2);
        this.toolType = type;

        if (toolButtons != null) {
            for (MarkupToolType key : MarkupToolType.values()) {
                ImageView button = toolButtons.get(key);
                if (button != null) {
                    button.setSelected(key == type);
                }
            }
        }

        // Runs after toolType is assigned, so the new tool receives these settings.
        applyStroke(strokeWidth, strokeColor, strokeAlpha);
        markupView.setToolType(toolType);
    }

    /**
     * Keeps the incoming image as the full-resolution source. Once layout is ready, it builds a
     * preview at 70% of the preview view's size and gives both bitmaps to the MarkupView. It then
     * works out where an aspect-kept image centred in the view's content area appears, and clips
     * drawing to that rectangle.
     */
    private void updatePreview(Bitmap sourceBitmap) {
        if (sourceBitmap == null) {
            return;
        }

        this.sourceBitmap = sourceBitmap;

        if (!layoutReady) {
            return;
        }
        // Removing the listener makes this run once per registration; onResume adds it again.
        this.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        float s = 0.7f;

        int w = (int) (previewImage.getWidth() * s);
        int h = (int) (previewImage.getHeight() * s);
        previewBitmap = BitmapScaler.scaleFit(this.sourceBitmap, w, h);

        // Re-Initialize the markup view with this bitmap

        markupView.setRepresentativeBitmap(previewBitmap);
        markupView.setHiResBitmap(this.sourceBitmap);

        int previewWidth = previewBitmap.getWidth();
        int previewHeight = previewBitmap.getHeight();

        previewImage.setImageBitmap(previewBitmap);

        int viewContentWidth = previewImage.getWidth() - previewImage.getPaddingLeft() - previewImage.getPaddingRight();
        int viewContentHeight = previewImage.getHeight() - previewImage.getPaddingTop() - previewImage.getPaddingBottom();

        int displayWidth = 0;
        int displayHeight = 0;

        if (previewHeight > 0 && viewContentHeight > 0) {

            float previewImageRatio = (float) previewWidth / previewHeight;
            float previewViewRatio = (float) (viewContentWidth) / (float) viewContentHeight;

            // Example: content of 1000x800 with no padding and a 700x350 preview (ratio 2.0
            // against 1.25) gives a display of 1000x500, offsets of 0 and 150, and a clip rect of
            // (0,150,1000,650).
            if (previewImageRatio > previewViewRatio) {
                displayWidth = viewContentWidth;
                displayHeight = Math.round(viewContentWidth / previewImageRatio);
            } else {
                displayHeight = viewContentHeight;
                displayWidth = Math.round(viewContentHeight * previewImageRatio);
            }
        }

        // If either height is zero, the display size stays 0, and the rect collapses to zero size
        // at the centre of the content area.
        int offsetX = (viewContentWidth - displayWidth) / 2;
        int offsetY = (viewContentHeight - displayHeight) / 2;
        int clipMinX = offsetX + previewImage.getPaddingLeft();
        int clipMinY = offsetY + previewImage.getPaddingTop();
        int clipMaxX = previewImage.getWidth() - offsetX - previewImage.getPaddingRight();
        int clipMaxY = previewImage.getHeight() - offsetY - previewImage.getPaddingBottom();

        Rect clipRect = new Rect(clipMinX, clipMinY, clipMaxX, clipMaxY);
        markupView.setClipRect(clipRect);

        setLoading(false);
    }

    /**
     * The empty body means the base class's handling is not applied to this screen.
     */
    @Override
    protected void updateControlVisibility(View v) {
    }

    @Override
    public void notifyImageReady(Bitmap bitmap, boolean interim) {
        // Each new image, interim or not, goes through updatePreview.
        updatePreview(bitmap);
    }

    // Fragment lifecycle

    @Override
    public void onDetach() {
        super.onDetach();
        // Listeners are cleared so the adapter and MarkupView stop calling into a detached
        // fragment.
        if (filterAdapter != null) {
            filterAdapter.setListener(null);
        }
        if (markupView != null) {
            markupView.setUndoRedoStateChangeHandler(null);
        }
    }

    @Override
    public void onGlobalLayout() {
        layoutReady = true;
        if (editor != null) {
            // The update is posted rather than run inline. The editor is checked again inside
            // because it may be cleared before the runnable runs.
            editor.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (editor != null) {
                        updatePreview(editor.getBitmap());
                    }
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Clearing the flag means images arriving while paused are only stored until the first
        // layout after resume.
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(LayoutIds.markupFragment, container, false);
        result.setClickable(true);

        this.loadingView = result.findViewById(ResourceIds.loadingOverlay);
        this.progressBar = (FadingProgressBar) result.findViewById(ResourceIds.progressBar);
        this.markupView = (MarkupView) result.findViewById(ResourceIds.markupView);

        View cancelButton = result.findViewById(ResourceIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.onEditResultCancel();
            }
        });

        this.updateControlVisibility(result);
        View applyButton = result.findViewById(ResourceIds.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown and the button disabled, and nothing here enables it again,
                // so apply starts at most once per view.
                setLoading(true);
                v.setEnabled(false);

                // Rendering at full resolution runs on a new thread. The bitmap or the exception
                // is handed to the editor on the UI thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        Exception catchException = null;

                        try {
                            // Crops the source's full bounds, then draws the markup onto that
                            // result. If no image has arrived yet, sourceBitmap is null, and the
                            // thrown exception is reported as the result with a null bitmap.
                            bitmap = BitmapScaler.crop(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                            bitmap = renderMarkup(bitmap);
                        } catch (Exception e) {
                            catchException = e;
                        }

                        if (editor != null) {
                            // Counts are added before the result is posted, and only while an
                            // editor is attached.
                            editor.getBroadcastEvent().addMarkupCounts(analytics);
                            final Bitmap finalBitmap = bitmap;
                            final Exception finalException = catchException;
                            editor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (editor != null) {
                                        editor.onEditResult(finalBitmap, finalException);
                                    }
                                }
                            });
                        }
                    }
                });

                t.start();
            }
        });

        previewImage = (ImageView) result.findViewById(ResourceIds.previewImage);
        setupFilters(result);
        // Loading stays visible until updatePreview completes with a laid-out view.
        setLoading(true);

        View sliderTray = result.findViewById(ResourceIds.sliderTray);
        strokeSeekBar = (SeekBar) sliderTray.findViewById(ResourceIds.slider);
        TextView sliderLabel = (TextView) sliderTray.findViewById((ResourceIds.sliderLabel));
        sliderLabel.setText(StringIds.brushSizeLabel);

        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress from the user maps to width as half the value, with a floor of 1:
                    // progress 0 or 1 gives 1, and progress 25 gives 12.
                    strokeWidth = Math.max(1, progress / 2);
                    applyStroke(strokeWidth, strokeColor, strokeAlpha);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final ImageButton penSolidButton = (ImageButton) result.findViewById(ResourceIds.penSolidButton);
        final ImageButton penTransButton = (ImageButton) result.findViewById(ResourceIds.penTransparentButton);
        final ImageButton penBlurButton = (ImageButton) result.findViewById(ResourceIds.penBlurButton);
        final ImageButton squareButton = (ImageButton) result.findViewById(ResourceIds.shapeSquareButton);
        final ImageButton circleButton = (ImageButton) result.findViewById(ResourceIds.shapeCircleButton);

        // Lookup used by selectTool to highlight only the button for the chosen tool.
        toolButtons = new HashMap<MarkupToolType, ImageButton>();
        toolButtons.put(MarkupToolType.SOLID, penSolidButton);
        toolButtons.put(MarkupToolType.TRANSPARENT, penTransButton);
        toolButtons.put(MarkupToolType.BLUR, penBlurButton);
        toolButtons.put(MarkupToolType.SQUARE, squareButton);
        toolButtons.put(MarkupToolType.CIRCLE, circleButton);

        // Each preset button sets width and alpha before calling selectTool, so the slider and
        // stroke reflect the preset, and then counts the tap.
        penSolidButton.setSelected(true);
        penSolidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strokeWidth = 3;
                strokeAlpha = 0xff;
                selectTool(MarkupToolType.SOLID);
                analytics.incrementMarkupPenRegularCount();
            }
        });
        penTransButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strokeWidth = 12;
                strokeAlpha = 0x7f;
                selectTool(MarkupToolType.TRANSPARENT);
                analytics.incrementMarkupPenTransparentCount();
            }
        });
        penBlurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strokeWidth = 20;
                strokeAlpha = 0xff;
                selectTool(MarkupToolType.BLUR);
                analytics.incrementMarkupPenBlurCount();
            }
        });
        squareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strokeWidth = 8;
                strokeAlpha = 0xff;
                selectTool(MarkupToolType.SQUARE);
                analytics.incrementMarkupShapeSquareCount();
            }
        });
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strokeWidth = 8;
                strokeAlpha = 0xff;
                selectTool(MarkupToolType.CIRCLE);
                analytics.incrementMarkupShapeCircleCount();
            }
        });

        undoButton = (ImageButton) result.findViewById(ResourceIds.undoButton);
        redoButton = (ImageButton) result.findViewById(ResourceIds.redoButton);

        // The handler and both buttons must exist before updateUndoRedo reads the MarkupView's
        // undo and redo state.
        markupView.setUndoRedoStateChangeHandler(this);
        this.updateUndoRedo();
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markupView.undo();
                analytics.incrementMarkupUndoCount();
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markupView.redo();
                analytics.incrementMarkupRedoCount();
            }
        });

        // Must come after the slider and tool buttons are assigned, because selectTool uses both.
        // It applies the initial 3-wide, opaque solid pen.
        selectTool(MarkupToolType.SOLID);

        markupView.setResizeIcon(getResources().getDrawable(DrawableIds.resizeIcon));
        markupView.setRotateIcon(getResources().getDrawable(DrawableIds.rotateIcon));

        return result;
    }

    @Override
    public void onColorFilterSelected(ColorFilterOption color) {
        // The chosen colour persists across tool changes; the presets change only width and alpha.
        strokeColor = color;
        applyStroke(strokeWidth, color, strokeAlpha);
    }

    private void updateUndoRedo() {
        undoButton.setEnabled(markupView.canUndo());
        redoButton.setEnabled(markupView.canRedo());
    }

    /**
     * Called by MarkupView when its history changes, keeping the buttons' enabled state in step.
     */
    @Override
    public void onStateChanged() {
        updateUndoRedo();
    }
}
