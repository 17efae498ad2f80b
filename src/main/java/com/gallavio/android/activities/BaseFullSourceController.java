/*
 * Extends the full-source controller with search and selection always enabled, play marks on
 * thumbnails for the player's current item, and a multiselect play menu entry whose visibility
 * follows the selection.
 */
package com.gallavio.android.activities;

import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;

import io.reactivex.rxjava3.disposables.Disposable;

import sourceview.ItemMarkable;

public class BaseFullSourceController extends AndroidFullSourceViewController {

    public BaseFullSourceController(AndroidFullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public boolean canSearch() {
        return true;
    }

    /**
     * The player marks apply only when the source has an item player.
     */
    protected boolean isPlayerEnabled() {
        return refreshablePlugin != null && refreshablePlugin.getItemPlayer() != null;
    }

    @Override
    public Disposable startLoading(ThumbnailView thumbnail, Record item, ThumbnailView.ItemToken token) {

        // The base loading starts first and its disposable is returned unchanged; the marking
        // below only adjusts the thumbnail's play indicator.
        Disposable disposable = super.startLoading(thumbnail, item, token);

        if (isPlayerEnabled() && thumbnail instanceof ItemMarkable) {

            ItemMarkable itemMarkable = (ItemMarkable) thumbnail;

            final Long itemId = refreshablePlugin.getItemPlayer().getCurrentState().getId();

            // Only the thumbnail of the player's current item gets a mark: status 2 marks it
            // paused, 1 marks it playing, and any other status clears it. Every other thumbnail is
            // cleared, so a reused thumbnail loses a stale mark.
            if (item.getId().equals(itemId)) {
                final int playState = refreshablePlugin.getItemPlayer().getStatus();
                switch (playState) {
                    case 2:
                        itemMarkable.markPaused();
                        break;
                    case 1:
                        itemMarkable.markPlaying();
                        break;
                    default:
                        itemMarkable.clearMark();
                        break;
                }
            } else {
                itemMarkable.clearMark();
            }
        }
        return disposable;
    }

    @Override
    protected boolean updateSelectionState() {
        final boolean selectionUpdated = super.updateSelectionState();
        if (selectionUpdated) {
            final MenuItem playItem;
            // The play entry may be absent from the menu. When present, it is shown only while at
            // least one id is selected, so it hides again after the last item is deselected.
            if (this.optionsMenu.findItem(R.id.menuid_multiselect_play) != null) {
                playItem =
                        this.optionsMenu.findItem(R.id.menuid_multiselect_play);
                playItem.setVisible((selectedIds.size()) > 0);
            }
            // Returns true whenever the base reported a change, whether or not the play entry
            // exists.
            return true;
        }
        return false;
    }

    public boolean isSelectionEnabled() {
        return true;
    }
}
