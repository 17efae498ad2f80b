/*
 * Shows albums as a grid by configuring the shared labels fragment through arguments. The create
 * method packs a plugin id, the DEFAULT and SHARED origins, a provider type, the grid layout and a
 * minimum cell size taken from the album cover dimension. When a floating action button is handed
 * over, its setup is posted to the button's queue: the button is shown, its clicks create a new
 * label, and a scroll listener is bound to the list if the list exists. The menu adds album items
 * and hides the create entry, so creation goes through the button.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.client.source.Labels;

import fab.FabAttachable;
import uk.co.markormesher.android_fab.FloatingActionButton;

public class GalleryAlbumsFragment extends LabelsFragment implements FabAttachable {

    /**
     * Created lazily on the first bind and reused, so later bindings attach the same listener
     * instead of building a new one.
     */
    private FabScrollListener fabHelper;

    private void onFabClick(View view) {
        createNewLabel();
    }

    private void setupFab(FloatingActionButton fab) {
        fab.show();
        fab.setOnClickListener(this::onFabClick);

        bindFabHelper(fab);
    }

    private void bindFabHelper(FloatingActionButton fab) {
        // If the list is not set up yet, no scroll listener is attached and nothing here retries
        // later.
        if (recyclerView != null) {
            if (fabHelper == null) {
                fabHelper = new FabScrollListener(fab, null);
            }
            fabHelper.attach(recyclerView);
        }
    }

    /*
     * Create an instance of the Fragment to view the albums
     * The Fragment is the same used from the labels
     */
    @NonNull
    public static GalleryAlbumsFragment create(Context context) {
        GalleryAlbumsFragment galleryFragment = new GalleryAlbumsFragment();

        Bundle arguments = new Bundle();

        arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        arguments.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{
                Labels.Origin.DEFAULT.toString(),
                Labels.Origin.SHARED.toString()
        });
        arguments.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        arguments.putString("EXTRA_LAYOUT_TYPE", "GRID");
        // Resolved to whole pixels for this device's density, so the grid's minimum cell width
        // matches the album cover size.
        arguments.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", context.getResources().getDimensionPixelSize(R.dimen.album_cover_size));

        galleryFragment.setArguments(arguments);
        return galleryFragment;
    }

    protected boolean isGridMode() {
        return true;
    }

    @Override
    public void attachToFloatingActionButton(@NonNull FloatingActionButton fab) {
        // Posting defers the setup until the button's message queue runs, rather than doing it
        // inside the caller.
        fab.post(() -> setupFab(fab));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_albums, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hide the create option
        if (menu.findItem(R.id.menuid_label_create) != null) {
            menu.findItem(R.id.menuid_label_create).setVisible(false);
        }
    }

    @Override
    protected void setupRecyclerView(@NonNull View v) {
        super.setupRecyclerView(v);

        // Apply the common padding as margins around the list
        ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
        int padding = requireContext().getResources().getDimensionPixelSize(R.dimen.common_padding);
        lp.setMargins(padding, padding, padding, padding);
        recyclerView.setLayoutParams(lp);
        // Requests a new layout pass so the changed margins take effect.
        recyclerView.requestLayout();
    }

}
