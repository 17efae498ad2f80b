package com.altarel.realtimes;

import java.util.Date;

/**
 * Check if the mediaItem matches a specific criteria.
 */
interface PeriodMatcher {
    /**
     * providedDate is the target period; initialMediaItem is the item tested against it.
     */
    boolean matches(Date providedDate, MediaItem initialMediaItem);
}
