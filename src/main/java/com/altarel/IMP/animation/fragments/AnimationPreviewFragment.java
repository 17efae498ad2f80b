/*
 * Read-only animation preview that follows the same flow as the adjust screen, without any editing
 * controls. It shows a still bitmap from the activity-scoped view model, then builds and plays an
 * AnimationDrawable from the exported frames when export-done arrives, and it aligns the overlay
 * with the preview image. Busy is set when the view is created and cleared when the build
 * finishes. The observers added in onStart each remove themselves after their first value, and the
 * overlay's trash icon is hidden.
 */
package com.altarel.IMP.animation.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altarel.IMP.animation.AnimationBuilder;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;

import kotlin.Unit;

import app.media4.AnimationEditorViewModel;
import app.media4.RtLog2;

import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class AnimationPreviewFragment extends Fragment {

    private ImageView previewImage;
    /**
     * Holds the animation that is currently playing. It is null until the first build finishes.
     */
    private AnimationDrawable animationDrawable;
    private FixedAspectRatioLayout aspectRatioLayout;
    private AnimationEditorViewModel viewModel;
    private StickeredPhotoOverlayEditorView overlayEditorView;

    /**
     * Stops any running animation, then passes the export URIs, the frame count and the frame
     * source to AnimationBuilder. The result comes back to onAnimationBuilt together with the
     * start time.
     */
    private void buildAnimation() {
        long startTime = SystemClock.elapsedRealtime();

        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }

        AnimationBuilder.buildAnimation(viewModel.getExportUris(), viewModel.getFrameCount(),
                viewModel.getFrameSource(), this, animationDrawable -> onAnimationBuilt(startTime, animationDrawable));
    }

    /**
     * Stores the result, shows it and starts it, then clears busy and logs the build time in
     * milliseconds. It returns Unit because the callback is a Kotlin function type.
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
     * After the first bitmap arrives, its observers are removed so that later values no longer
     * reach the preview.
     */
    private void showBitmap(Bitmap bitmap) {
        viewModel.getPreviewBitmapData().removeObservers(getViewLifecycleOwner());
        previewImage.setImageBitmap(bitmap);
    }

    private void updateOverlayBounds() {
        overlayEditorView.setContentBounds(previewImage.getLeft(), previewImage.getTop(),
                previewImage.getRight(), previewImage.getBottom());
    }

    /**
     * The value is ignored. The observer removes itself so that only one rebuild happens per
     * start, and the overlay bounds are read later, from a posted task.
     */
    private void onRebuildRequested(Boolean aBoolean) {
        viewModel.getExportDoneData().removeObservers(getViewLifecycleOwner());
        buildAnimation();
        previewImage.post(() -> { updateOverlayBounds(); });
    }

    public static AnimationPreviewFragment newInstance() {
        return new AnimationPreviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.FRAGMENT_ANIMATION_PREVIEW, container, false);

        viewModel = new ViewModelProvider(requireActivity()).get(AnimationEditorViewModel.class);
        // Busy stays set until the first build finishes.
        viewModel.setBusy(true);

        previewImage = view.findViewById(ResourceIds.PREVIEW_IMAGE);
        aspectRatioLayout = view.findViewById(ResourceIds.ASPECT_RATIO_LAYOUT);
        aspectRatioLayout.setAspectRatioWidth(viewModel.getSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getSize().getHeight());

        overlayEditorView = view.findViewById(ResourceIds.OVERLAY_EDITOR_VIEW);
        overlayEditorView.setLayout(viewModel.getOverlayStore());
        overlayEditorView.setTrashIconHidden(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both observers are added on each start and drop themselves after their first delivery.
        viewModel.preloadPhotos();
        viewModel.getPreviewBitmapData().observe(getViewLifecycleOwner(), (Bitmap bitmap) -> { showBitmap(bitmap); });
        viewModel.getExportDoneData().observe(getViewLifecycleOwner(), (Boolean aBoolean) -> { onRebuildRequested(aBoolean); });
    }
}
