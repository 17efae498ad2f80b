package sync.source;

import android.os.StatFs;

import com.gallavio.sync.client.StorageLimitException;

/**
 * Decides whether an item fits on the device while keeping a reserve of free storage. Subclasses
 * say how large the reserve is.
 */
public abstract class ReservePolicy {

    protected abstract String describeRequirement(long totalBlocks, long freeBlocks);

    protected abstract boolean isSpaceSufficient(long sizeBytes, long freeBlocks, long totalBlocks, long blockSize);

    /**
     * Checks the file system that holds dir. The block counts and block size passed in for the
     * directory do not change the outcome here.
     */
    public void reserve(long sizeBytes, String dir, long availableBlocks, long unreservedBlocks, long blockSize)
            throws StorageLimitException {
        StatFs stat = new StatFs(dir);
        if (!isSpaceSufficient(sizeBytes, stat.getAvailableBlocksLong(), stat.getBlockCountLong(), stat.getBlockSizeLong())) {
            throw new StorageLimitException(sizeBytes, this);
        }
    }
}
