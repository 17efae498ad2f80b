/*
 * Produces curation info as a JSON string for a stored record. The record becomes a MediaItem, a
 * Curator runs on it, and the item's curation info and media type are serialized. Failures to
 * create the curator or to curate are only logged, and the JSON is still built from whatever the
 * item holds.
 */
package app.collage;

import android.content.Context;

import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItem;

import app.media2.CurationInfoFactory;
import app.media2.MediaItemFactory;
import java.util.Optional;

import java.util.Arrays;

public class MontageCurator implements CurationInfoProvider {

    /**
     * Empty when Curator construction threw, in which case curation is skipped for every item.
     */
    private Optional<Curator> curatorHolder;

    public MontageCurator(Context context) {
        try {
            curatorHolder = Optional.of(new Curator(context));
        } catch (Throwable th) {
            Logger.errorWithCause("MontageCurator", MontageCurator::creationFailureMessage, th);
            curatorHolder = Optional.empty();
        }
    }

    /**
     * Catching Throwable here lets the serialization below run even when curation fails.
     */
    private Optional<String> curateItem(MediaItem mediaItem) {
        Logger.info("MontageCurator", MontageCurator::curatingLogMessage);
        try {
            curatorHolder
                    .ifPresent(it -> curateWith(mediaItem, it));
        } catch (Throwable th) {
            Logger.errorWithCause("MontageCurator", MontageCurator::curateFailureMessage, th);
        }
        return CurationInfoFactory.toJsonString(mediaItem.getCurationInfo(), mediaItem.getMediaType());
    }

    private static String curatingLogMessage() {
        return "Curating item";
    }

    private static void curateWith(MediaItem it, Curator curator) {
        // Curates a one-item list, with the other two arguments passed as null.
        curator.curateItems(Arrays.asList(it), null, null);
    }

    private static String curateFailureMessage() {
        return "Failed to perform item curation";
    }

    private static String creationFailureMessage() {
        return "Failed to create curator instance";
    }

    @Override
    public Optional<String> getCurationInfo(Record item) {
        Optional<MediaItem> mediaItem = MediaItemFactory.createFromLocalItem(item);
        // Returns empty when the record cannot be turned into a MediaItem.
        return mediaItem.isPresent() ? curateItem(mediaItem.get()) : Optional.empty();
    }
}
