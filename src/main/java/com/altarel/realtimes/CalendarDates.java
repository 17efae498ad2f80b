/*
 * Compares a reference date with a media item's creation date by calendar fields. The checks match
 * the same day in an earlier year, or the same month or week in a different year. Each builds
 * Calendar instances in the default time zone and locale. The month and week checks first rule out
 * equal years through isSameYear.
 */
package com.altarel.realtimes;

import java.util.Calendar;
import java.util.Date;

class CalendarDates
{
    static boolean isOnSameDayPriorYear(Date date1, MediaItem mediaItem)
    {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(mediaItem.getCreationDate());
        // date1's year must be strictly greater, so a match from the same or a later year is
        // rejected; an item from February 29 matches only leap-year dates.
        boolean sameDay = c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
        return sameDay;
    }

    private static boolean isSameYear(Date date1, Date date)
    {
        boolean isSameYear = false;
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        int year1 = c1.get(Calendar.YEAR);
        // One Calendar is reused, so the first year is read before the second date overwrites it.
        c1.setTime(date);
        if (year1 == c1.get(Calendar.YEAR))
        {
            isSameYear = true;
        }
        return isSameYear;
    }

    static boolean isSameMonthOtherYear(Date date1, MediaItem mediaItem)
    {
        boolean sameMonth = false;
        Calendar c1 = Calendar.getInstance();
        if (isSameYear(date1, mediaItem.getCreationDate()))
        {
            return false;
        }
        c1.setTime(date1);
        int month = c1.get(Calendar.MONTH);
        c1.setTime(mediaItem.getCreationDate());
        if (month == c1.get(Calendar.MONTH))
        {
            sameMonth = true;
        }
        return sameMonth;
    }

    static boolean isSameWeekOtherYear(Date date1, MediaItem mediaItem)
    {
        boolean sameWeek = false;
        Calendar c1 = Calendar.getInstance();
        if (isSameYear(date1, mediaItem.getCreationDate()))
        {
            return false;
        }
        c1.setTime(date1);
        int week = c1.get(Calendar.WEEK_OF_YEAR);
        c1.setTime(mediaItem.getCreationDate());
        // Matching is one-sided: date1 in week 1 accepts item weeks 1 and 2, but date1 in week 2
        // accepts only week 2.
        if (week == 1)      // First week of the year also matches the second week.
        {
            if (c1.get(Calendar.WEEK_OF_YEAR) <= 2)
            {
                sameWeek = true;
            }
        }
        else if (week == 53)   // Week 53 also matches week 52.
        {
            if (c1.get(Calendar.WEEK_OF_YEAR) >= 52)
            {
                sameWeek = true;
            }
        }
        else if (week == c1.get(Calendar.WEEK_OF_YEAR))
        {
            sameWeek = true;
        }
        return sameWeek;
    }
}
