/*
 * Converts between epoch milliseconds, day counts, month names and ISO-8601-like date strings.
 * parseDate drives parseDatePart over fixed-width fields. Each call returns the index just past
 * its field and one optional delimiter, and that index becomes the next call's offset. daysSince
 * builds on parseDate. A trailing 'Z' selects GMT; otherwise the default time zone is used.
 */
package com.gallavio.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {
	
    
    /**
     * Divides the millisecond difference by 86,400,000 ms per day: 43,200,000 ms apart gives 0.5,
     * and millis2 before millis1 gives a negative fraction.
     */
    public static double fractionDaysBetween(long millis1, long millis2) {
        return (double)(millis2 - millis1) / (double)(1000* 60* 60* 24);
    }

	/**
	 * Takes a zero-based month, as Calendar.MONTH uses, so 0 is "january"; any value outside 0..11
	 * returns null.
	 */
	public static String getMonthName(int month) {
		String monthName = null;
		switch (month) {
		case 0:
			monthName = "january";
			break;
		case 1:
			monthName = "february";
			break;
		case 2:
			monthName = "march";
			break;
		case 3:
			monthName = "april";
			break;
		case 4:
			monthName = "may";
			break;
		case 5:
			monthName = "june";
			break;
		case 6:
			monthName = "july";
			break;
		case 7:
			monthName = "august";
			break;
		case 8:
			monthName = "september";
			break;
		case 9:
			monthName = "october";
			break;
		case 10:
			monthName = "november";
			break;
		case 11:
			monthName = "december";
			break;
		}
		return monthName;
	}

	public static long daysSince(String stringDate, long currentTimestamp) {
		// A null date gives 0 instead of reaching parseDate, which would throw.
		if (stringDate == null) return 0;
        // The parsed date minus currentTimestamp, so only dates after that timestamp give a
        // positive count, and earlier ones are clamped to 0 below. toDays truncates, so 1.9 days
        // gives 1.
        long delta = parseDate(stringDate).getTimeInMillis() - currentTimestamp;
        if (delta < 0) delta = 0;
        return TimeUnit.MILLISECONDS.toDays(delta);
    }

    /**
     * Reads exactly maxSize characters at offset as an integer and skips one delimiter if present,
     * returning the next offset. A string too short throws IllegalArgumentException, and
     * non-digits throw NumberFormatException.
     */
    private static int parseDatePart(String date, int offset, int maxSize, char delim, int calField, Calendar cal) {
        int n = maxSize + offset;
        if (n > date.length()) {
            throw new IllegalArgumentException("Invalid date");
        }
        int value = Integer.parseInt(date.substring(offset,n));
        if (n < date.length() && date.charAt(n) == delim) {
            n++;
        }
        if (calField == Calendar.MONTH) {
            // Calendar months are zero-based, so "03" is stored as 2.
            value--;
            cal.set(calField, value);
        } else {
            cal.set(calField, value);
        }
        return n;
    }
    
    public static Calendar parseDate(String date) {
        if (date == null || date.length() == 0) {
            throw new IllegalArgumentException("Invalid date");
        }
        Calendar cal;
        // The 'Z' is never consumed as a field; it only picks the zone.
        if (date.charAt(date.length() - 1) == 'Z') {
        	cal =  Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        } else {
        	cal =  Calendar.getInstance(TimeZone.getDefault());
        }
        
        int offset = 0;
        offset = parseDatePart(date, offset, 4, '-', Calendar.YEAR, cal);
        offset = parseDatePart(date, offset, 2, '-', Calendar.MONTH, cal);
        offset = parseDatePart(date, offset, 2, '-', Calendar.DATE, cal);
        
        // For "2021-03-05T10:20:30Z" the date parts end at index 10, the 'T' starts time parsing
        // at 11, and the seconds end at 19 before the 'Z'. Without a 'T' part, hour, minute and
        // second keep the values Calendar.getInstance took from the current time.
        if (offset < date.length() && date.charAt(offset) == 'T') {
	        offset = parseDatePart(date, offset + 1, 2, ':', Calendar.HOUR_OF_DAY, cal);
	        offset = parseDatePart(date, offset, 2, ':', Calendar.MINUTE, cal);
	        offset = parseDatePart(date, offset, 2, ':', Calendar.SECOND, cal);
        }
        return cal;
    }

}
