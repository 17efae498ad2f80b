/*
 * Abstract media-type plugin describing pictures: it reports fixed capability flags and
 * identifiers, and supplies the picture-specific collaborators, namely metadata relation rows, the
 * screen controller that opens an item, and a PictureTupleFiller for each folder and storage pair.
 * The extension list prefers the configured supported types and falls back to a built-in array
 * only when none are configured.
 */
package app.picture;

import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenPictureScreenController;
import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.systeminformation.model.SupportedTypes;
import com.gallavio.util.Storage;
import com.gallavio.util.TupleUtils;

import java.util.List;

import app.localization.MessageResolver;

import media.plugin.MediaTypePlugin;

import app.mediametadata.MetadataQuery;

public abstract class PictureSource extends MediaTypePlugin {

    /**
     * Fallback extension list, lower case and without dots, returned only when getSupportedTypes
     * yields null; the same array instance is handed to every such caller.
     */
    private static final String[] imageExtensions = {"gif","jfif","jif","jpe","jpeg","jpg","png","bmp","tif","tiff","heic"};

    @Override
    public String getDescription() {
        return "pictures";
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public boolean hasDefaultThumbnail() {
        return true;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public List<MetadataQuery.QueryRow> queryRelations(Record item, String mimeType, MessageResolver msg) {
        // Delegates to TupleUtils, passing the mime type and resolver through so the rows are
        // built for this item.
        return TupleUtils.buildPictureTuples(item, msg, mimeType);
    }

    @Override
    public OpenItemScreenController getActionHandler() {
        return new OpenPictureScreenController();
    }

    @Override
    public SourceItemHandler createMediaSource(FolderSource folder, Storage storage) {
        // A new mapper is created on each call, bound to the given folder and storage.
        return new PictureTupleFiller(folder, storage);
    }

    @Override
    public String getCategory() {
        // Category is a MIME string, kept separate from the "picture" type and the "pictures"
        // plugin name.
        return "image/jpeg";
    }

    @Override
    public String[] getSupportedExtensions() {
        SupportedTypes supported = getSupportedTypes();
        if (supported != null) {
            // A non-null SupportedTypes takes priority even when its picture list is empty, in
            // which case an empty array is returned rather than the built-in list.
            return supported.getPicture().toArray(new String[0]);
        }
        return imageExtensions;
    }

    @Override
    public String getType() {
        return "picture";
    }

    @Override
    public String getPluginName() {
        return "pictures";
    }
}
