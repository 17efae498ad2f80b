/*
 * Artist listing built on the full source view. It reuses the inherited section adapter and
 * registers an artist label adapter in it, disabled until setArtistMetadataActive enables it. Both
 * update methods post their work through runOnUIThread and do nothing until createAdapter has run.
 * launchSourceFilteredActivity opens a filtered view keyed by source id 512 and an artist name.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import app.display.BaseScreen;
import app.gallery.ArtistLabelAdapter;
import app.gallery.CursorAdapter2;
import app.gallery.MediaMetadataAdapter;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.ThumbnailsGridViewController;

import media.plugin.MediaTypePluginManager;

import org.jetbrains.annotations.NotNull;

public class ArtistFullView extends AndroidFullSourceView {

    private CursorAdapter2 artistAdapter;

    private void hideMenuItem(Menu menu, int id) {
        MenuItem menuItem = menu.findItem(id);
        if(menuItem!=null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    protected String getPlaceholderTitle() {
        return messageResolver.getString("source_placeholder_artist_view_title");
    }

    @Override
    protected String getPlaceholderText() {
        return messageResolver.getString("source_placeholder_artist_view_description");
    }

    @Override
    protected int getPlaceholderImageResource() {
        return R.drawable.placeholder_artists;
    }

    @Override
    protected ThumbnailsGridViewController createController() {
        return new ArtistFullController(this, controller);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Called first so the inherited setup runs before sectionAdapter is used. Its return value
        // is dropped, and the section adapter is returned instead.
        super.createAdapter();
        artistAdapter = new ArtistLabelAdapter(getContainerActivity(), getController(), MediaTypePluginManager.createStreamProvider((BaseScreen) getContainerUiScreen()), getController(), getSectionFilter(), getRefreshablePlugin().isActive());
        ((MediaMetadataAdapter) artistAdapter).setTable(getController().getTable());
        sectionAdapter.registerAdapter(artistAdapter);
        // Registered but disabled, so the artist section stays hidden until
        // setArtistMetadataActive(true).
        sectionAdapter.setAdapterEnabled(artistAdapter, false);

        return sectionAdapter;
    }

    @Override
    protected int getRefreshablePluginId() {
        return 512;
    }

    @Override
    protected void showLayoutMenuItem() {
        layoutMenuItem.setVisible(false);
    }

    public void launchSourceFilteredActivity(String name) {
        Intent intent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        // The filtered view receives the same plugin id this view reports, 512, together with the
        // artist name.
        intent.putExtra("_sourceId", getRefreshablePluginId());
        intent.putExtra("_artist", name);
        startActivity(intent);
    }


    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the multiselect entry if the inherited menu contains it, and keeps the layout item
        // hidden.
        hideMenuItem(menu, R.id.menuid_enter_multiselect);
        showLayoutMenuItem();
    }

    public void setArtistMetadataActive(final boolean active) {
        runOnUIThread(() -> {
            if (sectionAdapter != null) {
                sectionAdapter.setAdapterEnabled(artistAdapter, active);
            }
        });
    }

    public void updateArtistMetadata(final Cursor cursor) {
        runOnUIThread(() -> {
            if (artistAdapter != null) {
                // A different cursor replaces the old one through changeCursor. Passing the
                // current cursor again only notifies observers, so the list redraws from the data
                // it already holds.
                if (artistAdapter.getCursor() != cursor) {
                    artistAdapter.changeCursor(cursor);
                } else {
                    artistAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
