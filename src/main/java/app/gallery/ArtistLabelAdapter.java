/*
 * Adapts artist entries for a media-metadata grid. Every position is titled "artist", and every
 * row view is an ArtistRowView built from the activity and the artist controller. Settings,
 * loading, sectioning and playability are passed to the base adapter.
 */
package app.gallery;

import android.app.Activity;

import com.gallavio.android.activities.ArtistFullController;
import com.gallavio.android.mediatype.audio.ArtistRowView;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailView;

import views.MyConnectionsView;
import views.RangeUtils;

public class ArtistLabelAdapter extends MediaMetadataAdapter {

    private ArtistFullController controller;

    private final Activity activity;

    public ArtistLabelAdapter(
            Activity activity,
            FullSourceViewController controller,
            MyConnectionsView settings,
            ThumbnailLoader loader,
            SectionFactory sectionize,
            boolean playable
    ) {
        super(settings, loader, sectionize, playable);
        // Each construction writes the same "artist" key into the static map shared by all
        // MediaMetadataAdapter instances, so building the adapter again overwrites that entry and
        // adds nothing.
        MediaMetadataAdapter.typeIds.put("artist", 5);
        this.controller = (ArtistFullController) controller;
        this.activity = activity;
    }

    @Override
    public String getTitleAt(int position) {
        return "artist";

    }

    @Override
    protected ThumbnailView createThumbnailView(RangeUtils item) {
        return new ArtistRowView(activity, controller);
    }
}
