package com.altarel.realtimes;

/**
 * The length of the period a "this time years ago" story covers.
 */
public enum FlashbackPeriodType {
    DAY,
    WEEK,
    MONTH
}
