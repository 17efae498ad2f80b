/*
 * Lets the user pick a signed intensity from -255 to 255 with a slider, previews
 * ColorFilterUtils.applyVignette on a scaled-down copy of the editor's bitmap, and applies it to
 * the full bitmap on confirm. The bitmap arrives through notifyImageReady, or from
 * editor.getBitmap() after a global layout. applyBitmap then scales it and starts a render. Each
 * user slider move or touch release cancels the pending render and submits renderTask to a
 * single-thread executor, which shows its result on the UI thread through the shared
 * BitmapUpdater. onDetach cancels work and clears that updater so later posts do nothing.
 */
package com.altarel.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.media4.BitmapScaler;
import app.media4.FloatRange;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.widget.FadingProgressBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import photo.editor.plugin.PhotoEditorCallback;

public class BrightnessFragment extends EditorViewFragmentBase implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Bounds of the slider value; the sign of intensity picks the vignette colour recorded on
     * apply.
     */
    private final FloatRange range = new FloatRange(-255f, 255f);

    private ImageView imageView;
    private View originalView;

    private FadingProgressBar progressBar;
    private View loadingView;

    private SeekBarSnapper sliderController;

    /**
     * Written on the UI thread by the slider and read by background render and apply threads.
     */
    private float intensity;

    private Bitmap sourceBitmap;
    /**
     * Unfiltered scaled copy of sourceBitmap; renders filter it, and a press shows it as the
     * original.
     */
    private Bitmap previewBitmap;

    /**
     * Set by the first global layout after onResume and cleared in onPause; until then, view sizes
     * are not trusted for scaling.
     */
    private boolean layoutReady;

    private ExecutorService executor;
    /**
     * Only the latest render is kept, so a new request can cancel the one before it.
     */
    private Future<?> pendingRender;
    private Runnable renderTask;
    private BitmapUpdater uiUpdater;

    /**
     * Shows or hides the overlay and the progress bar together, so both always change state as
     * one.
     */
    private void setLoading(boolean on) {
        loadingView.setVisibility(on ? View.VISIBLE : View.GONE);

        if (on) {
            progressBar.show();
        }
        else {
            progressBar.hide();
        }
    }

    private void setIntensity(float value) {
        intensity = value;
        scheduleRender();
    }

    /**
     * Always stores the bitmap, but only scales and renders once layout is known; otherwise the
     * next onGlobalLayout call fetches the bitmap again.
     */
    private void applyBitmap(Bitmap bmp) {
        if (bmp == null)
            return;

        sourceBitmap = bmp;

        if (!layoutReady)
            return;

        // Layout has produced real sizes, so later layouts need not call back here.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The preview fits 70% of the view, e.g. a 1000x800 view gives 700x560 bounds to scaleFit.
        int width  = (int) (imageView.getWidth()  * 0.7f);
        int height = (int) (imageView.getHeight() * 0.7f);
        previewBitmap = BitmapScaler.scaleFit(sourceBitmap, width, height);
        imageView.setImageBitmap(previewBitmap);

        setLoading(false);
        scheduleRender();
    }

    private void setupSlider(View view) {
        View layout = view.findViewById(ResourceIds.sliderPanel);

        SeekBar seekBar = layout.findViewById(ResourceIds.sliderSeekBar);
        sliderController = new SeekBarSnapper(seekBar, range);
        // User drags re-render the preview; programmatic changes, such as setValue below, only
        // update intensity.
        sliderController.setListener(new SeekBarSnapper.SnapListener() {
            @Override
            public void onSnapChanged(float value, boolean fromUser, boolean isSnapping) {
                if (fromUser) {
                    setIntensity(value);
                }
                else intensity = value;
            }
            // The overlay stays visible while the thumb is held and hides on release.
            @Override
            public void onTrackingStarted() { setLoading(true); }
            @Override
            public void onTrackingStopped() { setLoading(false); }
        });

        TextView title = layout.findViewById(ResourceIds.sliderTitle);
        title.setText(StringIds.sliderLabel);

        // Sets the field first, because setValue reports fromUser as false and would otherwise be
        // the only update.
        intensity = range.getMid();
        sliderController.setValue(intensity);
    }

    private void showPreview(Bitmap bmp) {
        // A render posted just before detach can still arrive here, so the view is checked first.
        if (!isDetached() && imageView != null) {
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            }
        }
    }

    private void scheduleRender() {
        // A task that has not started is dropped; a running one is interrupted, and its result may
        // still be posted.
        if (pendingRender != null)
            pendingRender.cancel(true);
        pendingRender = executor.submit(renderTask);
    }

    @Override
    public void notifyImageReady(Bitmap bitmap, boolean isEdited) {
        applyBitmap(bitmap);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.sliderEditor, container, false);
        rootView.setClickable(true);

        loadingView = rootView.findViewById(ResourceIds.progressContainer);
        progressBar = rootView.findViewById(ResourceIds.progressBar);

        TextView header = rootView.findViewById(ResourceIds.headerTitle);
        header.setText(StringIds.editorTitle);

        rootView.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.onEditResultCancel();
            }
        });

        updateControlVisibility(rootView);

        rootView.findViewById(ResourceIds.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the button keeps a second press from starting another filter thread;
                // nothing here enables it again.
                setLoading(true);
                v.setEnabled(false);

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap result = null;
                        Exception error = null;

                        try {
                            // Filters the full-size sourceBitmap rather than the preview; any
                            // exception is passed on with the result, not thrown.
                            result = ColorFilterUtils.applyVignette(sourceBitmap, intensity);
                        }
                        catch (Exception err) {
                            error = err;
                        }

                        if (editor != null) {
                            // E.g. intensity 40 records "Black", -40 records "White", and 0
                            // records "N/A".
                            if (intensity > 0)
                                editor.getBroadcastEvent().setVignetteColor("Black");
                            else if (intensity < 0)
                                editor.getBroadcastEvent().setVignetteColor("White");
                            else editor.getBroadcastEvent().setVignetteColor("N/A");

                            final Bitmap resultImage = result;
                            final Exception resultError = error;

                            // onEditResult runs on the UI thread; if editor is null, the result is
                            // dropped.
                            editor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    editor.onEditResult(resultImage, resultError);
                                }
                            });
                        }
                    }
                });

                t.start();
            }
        });

        imageView = rootView.findViewById(ResourceIds.previewImage);
        originalView = rootView.findViewById(ResourceIds.originalIndicator);

        // While pressed, the unfiltered preview is shown; on release the filter is rendered again.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true for the down event lets this view receive the matching up or
                    // cancel events.
                    case MotionEvent.ACTION_DOWN:
                        imageView.setImageBitmap(previewBitmap);
                        originalView.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        originalView.setVisibility(View.GONE);
                        scheduleRender();
                        return true;
                }

                return false;
            }
        });

        setupSlider(rootView);

        setLoading(true);

        // onCreateView can run again for a new view; shutting down the old executor stops it from
        // accepting tasks.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        // One updater is reused for every render: run reads the bitmap at run time, so two quick
        // posts both show the latest result.
        uiUpdater = new BitmapUpdater(this);
        renderTask = new Runnable() {
            @Override
            public void run() {
                // Reads previewBitmap and intensity at run time, so a render uses the newest
                // slider value even if it was queued earlier.
                Bitmap result = ColorFilterUtils.applyVignette(previewBitmap, intensity);

                PhotoEditorCallback pe = editor;
                if (pe != null) {
                    uiUpdater.setBitmap(result);
                    pe.postOnUI(uiUpdater);
                }
            }
        };

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancel before shutdown so a queued render is dropped rather than run.
        if (pendingRender != null) {
            pendingRender.cancel(true);
            pendingRender = null;
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        if (uiUpdater != null) {
            // Clearing the owner makes updater runs already posted to the UI thread do nothing.
            uiUpdater.clear();
            uiUpdater = null;
        }

        renderTask = null;

        // Detaches the slider callbacks so later slider events cannot reach this fragment.
        if (sliderController != null)
            sliderController.setListener(null);
    }

    @Override
    public void onGlobalLayout() {
        // onGlobalLayout can fire many times; it keeps posting a fetch until applyBitmap removes
        // this listener.
        layoutReady = true;

        PhotoEditorCallback pe = editor;
        if (pe != null) {
            pe.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (editor != null) {
                        applyBitmap(editor.getBitmap());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening and mark layout unknown, so after onResume the preview is sized again
        // from fresh view sizes.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Static, holding the fragment only through owner, which clear() sets to null.
     */
    private static class BitmapUpdater implements Runnable {

        private BrightnessFragment owner;
        private Bitmap bitmap;

        public BitmapUpdater(BrightnessFragment owner) {
            this.owner = owner;
        }

        public void clear() {
            owner = null;
            bitmap = null;
        }

        public void setBitmap(Bitmap value) {
            bitmap = value;
        }

        @Override
        public void run() {
            // Copies the fields to locals so clear() on another thread cannot null them between
            // check and use.
            BrightnessFragment broker = owner;
            if (broker != null) {
                Bitmap value = bitmap;
                if (value != null) {
                    broker.showPreview(value);
                }
            }
        }
    }
}
