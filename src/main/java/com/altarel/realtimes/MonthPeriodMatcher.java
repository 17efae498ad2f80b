/*
 * Period check for MONTH flashbacks; passes both arguments straight to
 * CalendarDates.isSameMonthOtherYear.
 */
package com.altarel.realtimes;

import java.util.Date;

class MonthPeriodMatcher implements PeriodMatcher {
    @Override
    public boolean matches(Date providedDate, MediaItem initialMediaItem) {
        return CalendarDates.isSameMonthOtherYear(providedDate, initialMediaItem);
    }
}
