/*
 * Supplies a list of media folders for watch-folder selection.
 */
package app.watchfolder;

import java.util.Vector;

public interface WatchFolderBucketProvider {

    Vector<WatchFolderBucket> getBuckets();
}
