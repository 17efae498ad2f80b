package com.altarel.realtimes;

/**
 * A story of the same period in an earlier year: yearIndex 1 is a year before the reference date.
 */
public class FlashbackPeriodInTime extends Story {
    private final FlashbackPeriodType periodType;
    private final int yearIndex;

    public FlashbackPeriodInTime(FlashbackPeriodType periodType, int yearIndex) {
        super(StoryType.HOME_EVENT, StoryGenerationType.STANDARD);
        this.periodType = periodType;
        this.yearIndex = yearIndex;
    }

    public FlashbackPeriodType getPeriodType() {
        return periodType;
    }

    public int getYearIndex() {
        return yearIndex;
    }
}
