/*
 * Builds a media search source sorted by track title, or by file name when the title is null or
 * empty, ignoring case, and widens text search to track metadata.
 */
package app.search.media;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;

import java.util.List;

import app.mediametadata.MediaMetadataUtils;

public class TitleOrdering extends MediaSearchSource {
    public TitleOrdering(BaseSource baseSource, Controller controller) {
        super(baseSource, controller, criterion());
    }

    private static OrderingCriterion criterion() {
        return new OrderingCriterion("COALESCE(NULLIF(trackTitle,''),name)"
                + "COLLATE NOCASE ASC");
    }

    @NonNull
    @Override
    public String getSortOrder() {

        // Ties are broken by guid read as an integer, or by id when that is null, newest first.
        return criterion().getColumn() + "," + "COALESCE(CAST(guid AS INTEGER),id) DESC";
    }

    @NonNull
    @Override
    protected List<String> extraGuids(@NonNull String search) {
        // Returns guids of rows whose title, album, artist or genre match the search text.
        return MediaMetadataUtils.findGuidsByValues(search, dataSource.getTable(), new String[]{"trackTitle", "trackAlbum", "trackArtist", "trackGenre"});
    }
}
