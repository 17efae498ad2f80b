/*
 * Places a timestamp into a calendar bucket relative to the current day and stores the bucket's
 * millisecond range and display label. computeBucket picks the coarsest unit that differs: month
 * (with years counted as 12 months), then week of month, then day of month. It sets a type code
 * and range, and resolveLabel turns the code into text through MessageResolver. Equality and
 * hashing use only the range, so timestamps in the same bucket compare equal.
 */
package app.gallery;

import java.util.Calendar;

import app.localization.MessageResolver;

/**
 * A bucket with a label that describes a certain timeframe
 */
public class TimeframeBucket implements ItemSectionProvider.SectionLabel {
    /**
     * Timestamps below this many milliseconds since the epoch are treated as having no date.
     */
    private final int thresholdMillis;
    private long startMillis;
    private long endMillis;
    private int bucketType;
    private String label;

    public TimeframeBucket(MessageResolver settings, long aDate) {
        thresholdMillis = 5000;
        computeBucket(aDate);
        resolveLabel(settings);
    }

    /**
     * Must run after computeBucket, since it reads bucketType and startMillis. The result is
     * lower-cased; if the resolver returns null it stays null, and toString then returns null.
     */
    private void resolveLabel(MessageResolver settings) {
        switch (bucketType) {
            case 0: { // today
                label = settings.getString("timeframe_bucket_today");
                break;
            }
            case 1: { // yesterday
                label = settings.getString("timeframe_bucket_yesterday");
                break;
            }
            case 2: { // days before
                label = settings.formatDuration(startMillis);
                break;
            }
            case 3: { // last week
                label = settings.getString("timeframe_bucket_last_week");
                break;
            }
            case 4: { // weeks before
                Calendar day = Calendar.getInstance();
                Calendar bucketDate = Calendar.getInstance();
                bucketDate.setTimeInMillis(startMillis);

                // The count passed is the week-of-month difference between today and the bucket
                // start.
                label = settings.getQuantityString("timeframe_bucket_weekly",
                        day.get(Calendar.WEEK_OF_MONTH) - bucketDate.get(Calendar.WEEK_OF_MONTH));
                break;
            }
            case 5: { // last month
                label = settings.getString("timeframe_bucket_last_month");
                break;
            }
            case 6: { // months before
                label = settings.formatByteSize(startMillis);
                break;
            }
            case 7: { // unknown date
                label = settings.getString("timeframe_bucket_unavailable");
                break;
            }

            default:
                label = settings.formatByteSize(startMillis);
                break;
        }

        if (label != null) {
            label = label.toLowerCase();
        }
    }

    private void computeBucket(long aDate) {
        // Every unknown date gets the same range, from Long.MIN_VALUE up to the threshold, so all
        // of them compare equal.
        if (aDate < thresholdMillis) {
            bucketType = 7;
            startMillis = Long.MIN_VALUE;
            endMillis = thresholdMillis;
            return;
        }

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(aDate);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        // Both calendars are truncated to midnight, so the differences below compare calendar
        // fields only.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        // Years are added only when positive; a future date yields a zero or negative difference
        // and falls through to the week and day checks.
        int monthDiff = day.get(Calendar.MONTH) - date.get(Calendar.MONTH);
        int yearDiff = day.get(Calendar.YEAR) - date.get(Calendar.YEAR);
        if (yearDiff > 0) {
            // It's necessary to take into account the case the last item is several years old
            monthDiff += 12 * (yearDiff);
        }

        if (monthDiff > 0) {
            // We need to split into months
            int month = date.get(Calendar.MONTH);
            int year = date.get(Calendar.YEAR);
            if (monthDiff > 1) {
                bucketType = 6;
            } else {
                bucketType = 5;
            }

            // Set the computed month
            date.set(Calendar.DAY_OF_MONTH, 1);
            startMillis = date.getTime().getTime();
            // Set the next month
            if (month < 11) {
                date.set(Calendar.MONTH, month + 1);
            } else {
                date.set(Calendar.MONTH, 0);
                date.set(Calendar.YEAR, year + 1);
            }
            endMillis = date.getTime().getTime() - 1;

            return;
        }


        // Reached only when monthDiff is zero or negative.
        int weekDiff = day.get(Calendar.WEEK_OF_MONTH) - date.get(Calendar.WEEK_OF_MONTH);
        if (weekDiff > 0) {
            // Split into weeks
            if (weekDiff > 1) {
                bucketType = 4;
            } else {
                bucketType = 3;
            }

            // Set the extracted week. If the first day of the week falls outside the date's month,
            // the start is moved to the first day of the date's month.
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(date.getTime());
            startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());

            if (startDate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
                startDate.setTime(date.getTime());
                startDate.set(Calendar.DAY_OF_MONTH, 1);
            }
            // The range always spans seven days from the start, even when the start was moved to
            // the 1st.
            startMillis = startDate.getTime().getTime();

            // One week in milliseconds
            endMillis = startMillis + 604800000L - 1;

            return;
        }

        // Split into days
        int dayDiff = day.get(Calendar.DAY_OF_MONTH) - date.get(Calendar.DAY_OF_MONTH);
        // Example: with today the 15th and no week difference, the 13th gives dayDiff 2 and type
        // 2, the 14th gives type 1, and the 15th or a later day gives type 0.
        if (dayDiff > 0) {
            if (dayDiff > 1) {
                bucketType = 2;
            } else {
                bucketType = 1;
            }
        } else {
            bucketType = 0;
        }

        // The day range runs from the date's midnight for 24 hours minus one millisecond.
        startMillis = date.getTime().getTime();
        // One day in milliseconds
        endMillis = startMillis + 86400000L - 1;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * Compares only the ranges; label and bucket type are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof TimeframeBucket) {
            TimeframeBucket that = (TimeframeBucket) obj;
            ret = (that.getStartMillis() == getStartMillis() && that.getEndMillis() == getEndMillis());
        }
        return ret;

    }

    @Override
    public int hashCode() {
        final int prime = 37;
        // Folds each long's high and low halves into the hash, using the same two fields as
        // equals.
        int result = 111 + (int) (startMillis ^ (startMillis >>> 32));
        result = prime * result + (int) (endMillis ^ (endMillis >>> 32));

        return result;
    }

    @Override
    public String toString() {
        return label;
    }
}
