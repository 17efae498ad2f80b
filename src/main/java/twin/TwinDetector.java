package twin;

import java.util.Collection;

import store.ItemStore;

/**
 * Finds the per-origin store that keeps an item's origin data beside its metadata row.
 */
public interface TwinDetector {
    /**
     * Returns the store for the named origin, or null when no store keeps that origin.
     */
    ItemStore findStoreForOrigin(String originName);

    /**
     * Returns the store holding origin data for the metadata item, or null when none does.
     */
    ItemStore findStoreForItem(Long metadataItemId);

    /**
     * The origin types whose items this detector can match.
     */
    Collection<String> getSupportedTypes();
}
