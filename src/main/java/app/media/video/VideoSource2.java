/*
 * Describes the video media type for the media plugin framework. It gives fixed answers for name,
 * type, category and what a user may do with videos, plus factories for the playback controller
 * and for the handler that maps video items into storage records. Supported extensions come from
 * the inherited supported types when present, and from the built-in list otherwise. Relation rows
 * for an item are built by TupleUtils from the item and the message resolver. The class is
 * abstract, so a subclass supplies whatever MediaTypePlugin leaves open.
 */
package app.media.video;

import app.localization.MessageResolver;
import app.mediametadata.MetadataQuery;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.PlaybackItemController;
import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.systeminformation.model.SupportedTypes;
import com.gallavio.util.Storage;
import com.gallavio.util.TupleUtils;

import java.util.List;

import media.plugin.MediaTypePlugin;

/**
 * Video source class
 *
 */
public abstract class VideoSource2 extends MediaTypePlugin {

    /**
     * Fallback extensions, lowercase and without dots, returned by getSupportedExtensions only
     * when no supported types are known.
     */
    public static final String [] VIDEO_EXTENSIONS = {"3g2",
                                               "3gp",
                                               "3gpp",
                                               "asf",
                                               "avi",
                                               "flv",
                                               "m4u",
                                               "m4v",
                                               "mov",
                                               "movie",
                                               "mp2",
                                               "mp4",
                                               "mpa",
                                               "mpe",
                                               "mpeg",
                                               "mpg",
                                               "wmv",
                                               "mkv",
                                               "webm",
                                               "ogv",
                                               "ogg"};

    public VideoSource2() {
    }

    /**
     * @return the description of this source
     */
    @Override
    public String getDescription() {
        return "videos";
    }

    /**
     * Video items can't be shared.
     */
    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public boolean hasDefaultThumbnail() {
        return true;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getPluginName() {
        return "videos";
    }

    @Override
    public List<MetadataQuery.QueryRow> queryRelations(Record item, String type, MessageResolver messageResolver) {
        // The type argument is not used, so the same video tuples come back for any type.
        return TupleUtils.buildVideoTuples(item, messageResolver);
    }

    @Override
    public OpenItemScreenController getActionHandler() {
        // A new PlaybackItemController is built on each call; none is cached here.
        return new PlaybackItemController();
    }

    @Override
    public SourceItemHandler createMediaSource(FolderSource source, Storage mfm) {
        // Each call builds a fresh VideoTupleFiller bound to the given folder source and storage.
        return new VideoTupleFiller(source, mfm);
    }

    @Override
    public String getType() {
        return "video";
    }

    @Override
    public boolean hasCustomPreview() {
        return true;
    }

    @Override
    public String getCategory() {
        // A single MIME type is returned for every video, whatever its actual extension.
        return "video/mp4";
    }

    /**
     * Get the supported file extensions. If we can't find any, we fall back on
     * the default extensions.
     *
     * @return file extensions
     */
    @Override
    public String[] getSupportedExtensions() {
        SupportedTypes supportedTypes = getSupportedTypes();
        // The fallback depends only on null. A non-null SupportedTypes with an empty video list
        // yields an empty array, not VIDEO_EXTENSIONS. For example, a video list of mp4 and mkv
        // gives {"mp4","mkv"}.
        if (supportedTypes != null) {
            return supportedTypes.getVideo().toArray(new String[0]);
        } else {
            return VIDEO_EXTENSIONS;
        }
    }
}
