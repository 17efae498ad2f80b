/*
 * Decides whether a write fits while keeping a fixed percentage of the device's blocks free. It
 * turns the percentage into a ratio once, rounds both the request and the reserve up to whole
 * blocks, and identifies itself by its percentage label.
 */
package sync.source;

import org.jetbrains.annotations.NotNull;

/**
 * Reserve policy based on a percentage of the device storage.
 */
public class PercentReserve extends ReservePolicy {

    private double ratio;
    private String label;

    public PercentReserve(int reservedPercentage) {
        ratio = reservedPercentage * 0.01;
        label = reservedPercentage + "%";
    }

    private long reservedBlocks(long totalBlocks) {
        // With 10% and 1000 total blocks this gives ceil(0.1 * 1000) = 100.
        return (long) Math.ceil(ratio * totalBlocks);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PercentReserve) {
            // Two instances are equal when their labels match, so new PercentReserve(10) equals
            // any other built with 10.
            return this.toString().equals(((PercentReserve) o).toString());
        } else {
            return false;
        }
    }

    @Override
    protected String describeRequirement(long totalBlocks, long freeBlocks) {
        return "At least " + reservedBlocks(totalBlocks) + " blocks must always be kept available";
    }

    @Override
    protected boolean isSpaceSufficient(
            long sizeBytes,
            long freeBlocks,
            long totalBlocks,
            long blockSize
    ) {
        // Rounds the size up: 4097 bytes with 4096-byte blocks needs 2 blocks.
        long sizeBlocks = sizeBytes / blockSize;
        if (sizeBytes % blockSize > 0) {
            sizeBlocks++;
        }
        // With 150 free, 2 needed and 100 reserved this gives 148 >= 100, so true.
        return freeBlocks - sizeBlocks >= reservedBlocks(totalBlocks);
    }

    @NotNull
    @Override
    public String toString() {
        return label;
    }
}
