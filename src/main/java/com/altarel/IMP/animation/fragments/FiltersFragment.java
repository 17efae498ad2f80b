/*
 * Filter picker for the animation: the first preview bitmap is shown and is also used to build the
 * thumbnails in a horizontal list of ten filters. A tap on a different filter while not busy sets
 * busy and stores the filter in the activity-scoped view model. An applied-filter change rebuilds
 * the animation only when export-done holds TRUE, and onAnimationBuilt clears busy. All observers
 * are added in onCreateView. Unlike in the other preview fragments, the export-done observer stays
 * registered, so each export-done value starts a rebuild.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.animation.AnimationBuilder;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.editor.FilterThumbnailAdapter;

import java.util.ArrayList;

import kotlin.Unit;

import app.media4.AnimationEditorViewModel;
import app.media4.PlaceholderBitmaps;
import app.media4.RtLog2;

import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class FiltersFragment extends Fragment {

    /**
     * The order in this list is the order of the thumbnails; ORIGINAL comes first.
     */
    private ArrayList<RealTimesFilter> filters;

    private RecyclerView filterList;
    private ImageView previewImage;
    private FixedAspectRatioLayout aspectRatioLayout;
    private StickeredPhotoOverlayEditorView overlayEditorView;
    /**
     * Holds the animation that is currently playing. It is null before the first build.
     */
    private AnimationDrawable animationDrawable;

    private FilterThumbnailAdapter filterAdapter;

    private AnimationEditorViewModel viewModel;

    /**
     * Stops the current animation, then asks AnimationBuilder for a new one from the view model's
     * frames. The callback passes the start time on to onAnimationBuilt.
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
     * Clearing busy here re-enables the filter list through the busy observer, and the elapsed
     * milliseconds are logged.
     */
    private Unit onAnimationBuilt(long startTime, AnimationDrawable animationDrawable) {
        this.animationDrawable = animationDrawable;

        previewImage.setImageDrawable(animationDrawable);
        this.animationDrawable.start();

        viewModel.setBusy(false);

        long encodingTime = (SystemClock.elapsedRealtime() - startTime);
        RtLog2.debug("RtAnimationEditor", "Encoding GIF finished in " + encodingTime + "ms");

        return Unit.INSTANCE;
    }

    /**
     * Each bitmap creates a new adapter. The filter observers are re-registered only after
     * filterAdapter is assigned, because selectFilter uses that field, and the old observers are
     * removed first so that only one pair stays active.
     */
    private void showBitmap(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);

        filterAdapter = new FilterThumbnailAdapter(bitmap, filters, 0, this::onFilterItemClick);

        viewModel.getSelectedFilterData().removeObservers(getViewLifecycleOwner());
        viewModel.getAppliedFilterData().removeObservers(getViewLifecycleOwner());
        viewModel.getSelectedFilterData().observe(getViewLifecycleOwner(), this::selectFilter);
        viewModel.getAppliedFilterData().observe(getViewLifecycleOwner(), this::onFilterChanged);

        filterList.setAdapter(filterAdapter);
    }

    /**
     * Runs after the busy observer is registered, so setFilterListEnabled must allow for
     * filterList still being null.
     */
    private void setupFilterList(View view) {
        filterList = view.findViewById(ResourceIds.FILTER_LIST);
        filterList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));

        filters = new ArrayList<>();

        filters.add(RealTimesFilter.ORIGINAL);
        filters.add(RealTimesFilter.LIVELY_WARM);
        filters.add(RealTimesFilter.LIVELY_FRESH);
        filters.add(RealTimesFilter.INSTANT);
        filters.add(RealTimesFilter.NOSTALGIA);
        filters.add(RealTimesFilter.POSTER);
        filters.add(RealTimesFilter.NOIR);
        filters.add(RealTimesFilter.SEPIA);
        filters.add(RealTimesFilter.AZURE);
        filters.add(RealTimesFilter.SURREAL);

        // Placeholder bitmaps are loaded together with the list setup.
        PlaceholderBitmaps.loadBitmaps(getContext());
    }

    private void selectFilter(RealTimesFilter filter) {
        filterAdapter.setSelectedFilter(filter);
    }

    private void setFilterListEnabled(Boolean isBusy) {
        boolean enabled = !isBusy;

        if (filterList != null) {
            filterList.setEnabled(enabled);
        }
    }

    /**
     * A value that is null or FALSE skips the rebuild, so filters only take effect once export is
     * done.
     */
    private void onFilterChanged(RealTimesFilter filter) {
        if (Boolean.TRUE.equals(viewModel.getExportDoneData().getValue())) {
            buildAnimation();
            // Busy is cleared in onAnimationBuilt, so the list stays disabled until the build
            // finishes.
        }
    }

    public static FiltersFragment newInstance() {
        return new FiltersFragment();
    }

    /**
     * The value is ignored. Busy is cleared right after the build is started, not in its callback,
     * and the overlay bounds are read from a posted task that runs later.
     */
    private void onRebuildRequested(Boolean aBoolean) {
        buildAnimation();
        viewModel.setBusy(false);

        previewImage.post(() -> { updateOverlayBounds(); });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.FRAGMENT_FILTERS, container, false);

        viewModel = new ViewModelProvider(requireActivity()).get(AnimationEditorViewModel.class);
        viewModel.setBusy(true);

        previewImage = view.findViewById(ResourceIds.PREVIEW_IMAGE);
        aspectRatioLayout = view.findViewById(ResourceIds.ASPECT_RATIO_LAYOUT);
        aspectRatioLayout.setAspectRatioWidth(viewModel.getSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getSize().getHeight());

        overlayEditorView = view.findViewById(ResourceIds.OVERLAY_EDITOR_VIEW);
        overlayEditorView.setLayout(viewModel.getOverlayStore());

        // The busy observer is registered before the list exists, so it relies on the null check
        // in setFilterListEnabled.
        viewModel.getBusyData().observe(getViewLifecycleOwner(), this::setFilterListEnabled);
        setupFilterList(view);
        viewModel.getPreviewBitmapData().observe(getViewLifecycleOwner(), (Bitmap bitmap) -> { showBitmap(bitmap); });
        viewModel.getExportDoneData().observe(getViewLifecycleOwner(), (Boolean aBoolean) -> { onRebuildRequested(aBoolean); });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is null if no preview bitmap ever arrived.
        if (filterAdapter != null) {
            filterAdapter.clearPreviews();
        }
    }

    public void onFilterItemClick(RealTimesFilter item) {
        // Taps are ignored while busy and when the tapped filter is already selected. Setting busy
        // first blocks further taps until a build clears it. A null busy value would throw when it
        // is unboxed.
        if (!viewModel.getBusyData().getValue() && filterAdapter.getSelectedFilter() != item) {
            viewModel.setBusy(true);
            viewModel.setFilter(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike the other fragments, this start only preloads photos, because the observers are
        // already in place from onCreateView.
        viewModel.preloadPhotos();
    }

    /**
     * Aligns the overlay with the preview image's current edges, measured in its parent's
     * coordinates.
     */
    private void updateOverlayBounds() {
        overlayEditorView.setContentBounds(previewImage.getLeft(), previewImage.getTop(),
                previewImage.getRight(), previewImage.getBottom());
    }
}
