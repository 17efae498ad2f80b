package viewfactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NoOpRemotePlayController;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Storage;

import app.display.BaseScreen;

import media.plugin.ContentKeyResolver;
import media.plugin.MediaItemMapper;
import media.plugin.MediaTypePlugin;

import java.io.File;

/**
 * The "file" media type: every item that no other media type claims. A subclass supplies the
 * views, fragments, download folder and query; this class answers the plugin's questions with
 * them.
 */
public abstract class ThumbnailViewFactory extends MediaTypePlugin {

    /** The fragment that previews a file item in the item pager. */
    public abstract Object createPreviewFragment();

    /** The folder where downloaded files go. */
    public abstract File getDownloadDirectory();

    /** The preview view; files have none. */
    public abstract ThumbnailView createEmptyView(BaseScreen activity);

    /** The row that the family album grid shows (posted description). */
    public abstract ThumbnailView createExtensionlessRowView(BaseScreen activity);

    public abstract ThumbnailView createFileGridView(BaseScreen activity);

    /** The mosaic view. */
    public abstract ThumbnailView createFileThumbnailView(BaseScreen activity);

    /** The fragment that shows one file item. */
    public abstract Object createFragment(Record fileItem);

    /** The compact icon of the file's type. */
    public abstract ThumbnailView createFileLabelView(BaseScreen activity);

    /** The icon that a transfer row shows. */
    public abstract ThumbnailView createFileOperationView(BaseScreen activity);

    /** The row of the files list. */
    public abstract ThumbnailView createFileRowView(BaseScreen activity);

    public abstract ContentKeyResolver createMediaQuery(Controller controller, Object state);

    @Override
    public String getType() {
        return "file";
    }

    /**
     * The name that the server's media calls use for this type.
     */
    @Override
    public String getPluginName() {
        return "files";
    }

    @Override
    public String getDescription() {
        return "files";
    }

    @Override
    public boolean canShare() {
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

    /**
     * Files are neither zoomed nor played.
     */
    @Override
    public OpenItemScreenController getActionHandler() {
        return new NoOpRemotePlayController();
    }

    /**
     * Files carry no metadata beyond the common fields.
     */
    @Override
    public SourceItemHandler createMediaSource(FolderSource folderSource, Storage storage) {
        return new MediaItemMapper(folderSource, storage);
    }

    /**
     * The shared empty array: the file type takes every extension that no other type claims.
     */
    @Override
    public String[] getSupportedExtensions() {
        return noSupportedTypes;
    }

    @Override
    public Object getSourceKey() {
        return createPreviewFragment();
    }

    @Override
    public File getCacheDir() {
        return getDownloadDirectory();
    }

    @Override
    public Object getMetadata(Record item) {
        return createFragment(item);
    }

    @Override
    public ContentKeyResolver createKeyResolver(Controller controller, Object key) {
        return createMediaQuery(controller, key);
    }

    @Override
    public ThumbnailView createGridView(BaseScreen controller) {
        return createFileGridView(controller);
    }

    @Override
    public ThumbnailView createListView(BaseScreen controller) {
        return createFileRowView(controller);
    }

    @Override
    public ThumbnailView createDetailView(BaseScreen controller) {
        return createExtensionlessRowView(controller);
    }

    @Override
    public ThumbnailView createCompactView(BaseScreen controller) {
        return createFileLabelView(controller);
    }

    @Override
    public ThumbnailView createSmallView(BaseScreen controller) {
        return createFileOperationView(controller);
    }

    @Override
    public ThumbnailView createLargeView(BaseScreen controller) {
        return createFileThumbnailView(controller);
    }

    @Override
    public ThumbnailView createPreviewView(BaseScreen controller) {
        return createEmptyView(controller);
    }
}
