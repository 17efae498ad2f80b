package com.altarel.realtimes;

import java.util.Date;

/**
 * DateRange2 represents a Date range between a start and an end date, with its duration in hours.
 */
class DateRange2 {
    public Date start;
    public Date end;

    // Orders the given dates so that start is never after end.
    public DateRange2(Date start, Date end) {
        // Equal dates take the else branch, which yields the same range.
        if (start.before(end)) {
            this.start = start;
            this.end = end;
        } else {
            this.start = end;
            this.end = start;
        }
    }

    /**
     * Calculates the difference between the two Date objects and returns the time elapsed in hours.
     * @return number of hours
     */
    public int durationInHours() {
        // Whole hours, truncated: 90 minutes gives 1. Start is never after end, so the result is
        // never negative; very long ranges clamp to Integer.MAX_VALUE.
        long diff = end.getTime() - start.getTime();
        long diffHours = diff / (60 * 60 * 1000);
        if (diffHours >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) diffHours;
    }
}
