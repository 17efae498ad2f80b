/*
 * Period check for WEEK and fallback types; passes both arguments to
 * CalendarDates.isSameWeekOtherYear.
 */
package com.altarel.realtimes;

import java.util.Date;

class WeekPeriodMatcher implements PeriodMatcher {
    @Override
    public boolean matches(Date providedDate, MediaItem initialMediaItem) {
        return CalendarDates.isSameWeekOtherYear(providedDate, initialMediaItem);
    }
}
