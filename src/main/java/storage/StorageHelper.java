package storage;

import com.gallavio.client.source.BaseSource;

import java.util.Collection;
import java.util.Collections;

import dropbox.DropboxMetadataTable;
import store.ItemStore;
import twin.TwinDetector;

/**
 * The stores of a media source's item origins: the Dropbox one, whose table is made on first use.
 */
public class StorageHelper implements TwinDetector {

    private static final String DROPBOX = "dropbox";

    private final BaseSource source;
    private ItemStore dropboxStore;

    public StorageHelper(BaseSource source, String storageDirectory) {
        this.source = source;
    }

    /**
     * Returns the store of the origin, or null for an origin that has none.
     */
    public synchronized ItemStore get(String origin) {
        if (!DROPBOX.equals(origin)) {
            return null;
        }
        if (dropboxStore == null) {
            dropboxStore = new DropboxMetadataTable(source);
        }
        return dropboxStore;
    }

    public ItemStore getTable(String origin) {
        return get(origin);
    }

    public ItemStore getStorage(String origin) {
        return get(origin);
    }

    @Override
    public ItemStore findStoreForOrigin(String originName) {
        return get(originName);
    }

    @Override
    public ItemStore findStoreForItem(Long metadataItemId) {
        ItemStore store = get(DROPBOX);
        return store.getMetadataItem(metadataItemId) != null ? store : null;
    }

    @Override
    public Collection<String> getSupportedTypes() {
        return Collections.singletonList(DROPBOX);
    }
}
