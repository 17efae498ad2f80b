package com.altarel.realtimes.sdksupport;

/**
 * The quality an SDK host's media provider hands a file in: good enough for a story, or the best
 * it has.
 */
public enum ExternalMediaQualityOptions {
    STORY,
    BEST
}
