/*
 * Adjust screen for an animation built from exported frames: it first shows a still preview
 * bitmap, then builds an AnimationDrawable and plays it once the shared view model reports the
 * export as done. The loop and bounce buttons and the frame-rate seek bar write their choices into
 * the activity-scoped AnimationEditorViewModel and trigger a rebuild. A busy flag is set on view
 * creation and before each rebuild, and is cleared when a build finishes, and the controls'
 * enabled state follows it through an observer. The preview-bitmap and export-done observers are
 * added in onStart, and each removes its own LiveData's observers on its first delivery, so only
 * one value per start is acted on.
 */
package com.altarel.IMP.animation.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altarel.IMP.animation.AnimationBuilder;
import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.animation.AnimationRepetitionType;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;

import kotlin.Unit;

import app.media4.AnimationEditorViewModel;
import app.media4.RtLog2;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

/**
 * Only onStopTrackingTouch does any work, so a new frame rate is applied once, when the user lets
 * go of the thumb, not on every step of a drag.
 */
public class AdjustAnimationFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    public static final String ANIMATION_EDITOR_BUNDLE = "AnimationEditorBundle";
    public static final String ANIMATION_EDITOR_OPTIONS = "AnimationEditorOptions";

    private Button loopButton;
    private Button bounceButton;
    private SeekBar framerateSeekBar;
    /**
     * Holds the animation that is currently playing. It is null until the first build completes
     * and is replaced by each later build.
     */
    private AnimationDrawable animationDrawable;
    private ImageView previewImage;
    private StickeredPhotoOverlayEditorView overlayEditorView;
    private FixedAspectRatioLayout aspectRatioLayout;

    private AnimationEditorViewModel viewModel;

    /**
     * The start time is taken before anything else so the logged duration covers the whole build.
     * Any running animation is stopped before the new one replaces it. The lambda's parameter
     * shadows the field, so it is onAnimationBuilt that stores the result.
     */
    private void buildAnimation() {
        long startTime = SystemClock.elapsedRealtime();

        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }

        AnimationBuilder.buildAnimation(viewModel.getExportUris(),
                viewModel.getFrameCount(), viewModel.getFrameSource(), this,
                animationDrawable -> onAnimationBuilt(startTime, animationDrawable));
    }

    /**
     * Returns Unit because the builder's callback is a Kotlin function type. Clearing busy here
     * re-enables the controls through the busy observer, and the log shows the elapsed time; for
     * example, a start at 1000 ms and a finish at 1450 ms logs 450ms.
     */
    private Unit onAnimationBuilt(long startTime, AnimationDrawable animationDrawable) {
        this.animationDrawable = animationDrawable;

        previewImage.setImageDrawable(animationDrawable);
        this.animationDrawable.start();

        viewModel.setBusy(false);

        long encodingTime = (SystemClock.elapsedRealtime() - startTime);
        RtLog2.debug("AnimationEditor", "Encoding GIF finished in " + encodingTime + "ms");

        return Unit.INSTANCE;
    }

    /**
     * Removing every preview-bitmap observer for the view's lifecycle means that later bitmap
     * values no longer reach the ImageView. onStart registers the observer again, so each start
     * still shows one bitmap.
     */
    private void showBitmap(Bitmap bitmap) {
        viewModel.getPreviewBitmapData().removeObservers(getViewLifecycleOwner());
        previewImage.setImageBitmap(bitmap);
    }

    /**
     * Busy is set before the build starts, so the controls are disabled until onAnimationBuilt
     * clears the flag.
     */
    private void restartAnimation() {
        viewModel.setBusy(true);
        buildAnimation();
    }

    /**
     * Only LOOP and BOUNCE change the selection; any other value leaves both buttons as they were.
     */
    private void updateRepetitionSelection(AnimationRepetitionType type) {
        switch (type) {
            case LOOP: loopButton.setSelected(true); bounceButton.setSelected(false); break;
            case BOUNCE: loopButton.setSelected(false); bounceButton.setSelected(true); break;
        }
    }

    /**
     * The argument is the busy flag, not the enabled state, so it is inverted. A null value would
     * throw when it is unboxed.
     */
    private void setControlsEnabled(Boolean isBusy) {
        boolean enabled = !isBusy;

        loopButton.setEnabled(enabled);
        bounceButton.setEnabled(enabled);
        framerateSeekBar.setEnabled(enabled);
    }

    /**
     * Copies the preview's edges, in its parent's coordinates, into the overlay so the overlay
     * content lines up with the displayed image.
     */
    private void updateOverlayBounds() {
        overlayEditorView.setContentBounds(previewImage.getLeft(), previewImage.getTop(),
                                           previewImage.getRight(), previewImage.getBottom());
    }

    /**
     * The argument is ignored. Removing the export-done observers first means that only the first
     * value after each onStart rebuilds. The bounds update is posted so that it runs later on the
     * UI thread, after pending work such as layout.
     */
    private void onRebuildRequested(Boolean aBoolean) {
        viewModel.getExportDoneData().removeObservers(getViewLifecycleOwner());
        buildAnimation();
        previewImage.post(() -> { updateOverlayBounds(); });
     }

    public static AdjustAnimationFragment newInstance() {
        return new AdjustAnimationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.FRAGMENT_ADJUST_ANIMATION, container, false);

        // Scoping to the activity gives every fragment of that activity the same view model and
        // therefore the same editor state.
        viewModel = new ViewModelProvider(requireActivity()).get(AnimationEditorViewModel.class);
        // The controls start out disabled, because no animation exists yet.
        viewModel.setBusy(true);

        previewImage = view.findViewById(ResourceIds.PREVIEW_IMAGE);
        aspectRatioLayout = view.findViewById(ResourceIds.ASPECT_RATIO_LAYOUT);
        aspectRatioLayout.setAspectRatioWidth(viewModel.getSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getSize().getHeight());

        overlayEditorView = view.findViewById(ResourceIds.OVERLAY_EDITOR_VIEW);
        overlayEditorView.setLayout(viewModel.getOverlayStore());

        bounceButton = view.findViewById(ResourceIds.BOUNCE_BUTTON);
        loopButton = view.findViewById(ResourceIds.LOOP_BUTTON);

        viewModel.getBusyData().observe(getViewLifecycleOwner(), this::setControlsEnabled);
        viewModel.getRepetitionTypeData().observe(getViewLifecycleOwner(), this::updateRepetitionSelection);

        View controls = view.findViewById(ResourceIds.FRAMERATE_CONTROLS);
        framerateSeekBar = controls.findViewById(ResourceIds.CONTROL_SEEK_BAR);
        // Progress is stored relative to MIN_FRAMERATE. For example, if MIN_FRAMERATE were 5 and
        // the frame count were 12, the progress would be 7.
        framerateSeekBar.setProgress(viewModel.getFrameCount() - AnimationEditorOptions.MIN_FRAMERATE);
        framerateSeekBar.setOnSeekBarChangeListener(this);
        // The maximum is the width of the range, so a full drag covers MIN_FRAMERATE up to
        // MAX_FRAMERATE.
        framerateSeekBar.setMax(AnimationEditorOptions.MAX_FRAMERATE - AnimationEditorOptions.MIN_FRAMERATE);
        ((TextView) controls.findViewById(ResourceIds.CONTROL_TITLE)).setText(ResourceIds2.FRAMERATE_TITLE);

        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is stored before the rebuild, so the rebuild and the selection observer
                // both see the new value.
                viewModel.setRepetitionType(AnimationRepetitionType.LOOP);
                restartAnimation();
            }
        });

        bounceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.setRepetitionType(AnimationRepetitionType.BOUNCE);
                restartAnimation();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The listener is detached because the fragment itself is the listener.
        if (framerateSeekBar != null) {
            framerateSeekBar.setOnSeekBarChangeListener(null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

    @Override
    public void onStart() {
        super.onStart();
        // The observers are registered again on every start, and each drops itself after its first
        // value.
        viewModel.preloadPhotos();
        viewModel.getPreviewBitmapData().observe(getViewLifecycleOwner(), (Bitmap bitmap) -> { showBitmap(bitmap); });
        viewModel.getExportDoneData().observe(getViewLifecycleOwner(), (Boolean aBoolean) -> { onRebuildRequested(aBoolean); });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This is the inverse of the offset used when the progress was set; with MIN_FRAMERATE at
        // 5, a progress of 7 gives 12.
        viewModel.setFrameDuration(seekBar.getProgress() + AnimationEditorOptions.MIN_FRAMERATE);
        restartAnimation();
    }
}
