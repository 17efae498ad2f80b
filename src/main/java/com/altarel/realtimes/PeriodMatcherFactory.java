/*
 * Returns a new PeriodMatcher on each call for the given flashback type, which
 * FlashbackStoryGrouper uses to test each item.
 */
package com.altarel.realtimes;

public class PeriodMatcherFactory {

    public static PeriodMatcher matcherFor(FlashbackPeriodType flashbackPeriodType) {
        switch (flashbackPeriodType) {
            case DAY:
                return new DayPeriodMatcher();
            case WEEK:
                return new WeekPeriodMatcher();
            case MONTH:
                return new MonthPeriodMatcher();
            // Any other type gets the week matcher.
            default:
                return new WeekPeriodMatcher();
        }
    }
}
