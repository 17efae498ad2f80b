/*
 * Path-based storage queries: block counts, block size, free bytes, whether two paths share
 * storage, the files directory and the SD card.
 */
package app.dialog;

public interface PreferenceStore {
    long getUnreservedBlockCount(String path);

    long getAvailableBytes(String path);

    long getAvailableBlockCount(String path);

    long getBlockSize(String path);

    boolean isOnSameStorage(String path, String otherPath);

    String getFilesDirPath();

    boolean isSdCardAvailable();

    String getSdCardRoot();
}
