/*
 * Period check for DAY flashbacks; passes both arguments straight to
 * CalendarDates.isOnSameDayPriorYear.
 */
package com.altarel.realtimes;

import java.util.Date;

class DayPeriodMatcher implements PeriodMatcher {
    @Override
    public boolean matches(Date providedDate, MediaItem initialMediaItem) {
        return CalendarDates.isOnSameDayPriorYear(providedDate, initialMediaItem);
    }
}
