/*
 * Takes one SyncItem and returns a SyncItem in its place.
 */
package app.sync.model;

public interface ItemTransformer {
    SyncItem transform(SyncItem item);
}
