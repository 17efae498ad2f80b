/*
 * Resolves localized strings from Android string resources and formats timestamps for display,
 * backing the MessageResolver returned by create. Plain lookups go through getString, which reads
 * a string resource by its name, caches it per instance and puts the app_name resource in place of
 * ${APP_NAME}. Suffix, default and quantity lookups are passed to the inherited
 * resolveQuantityKey, and quantity results get the count in place of ${N}. Date output uses
 * DateUtils, DateFormat and Calendar, reading timestamps in GMT, while weekday and month names
 * come back through getString. The locale is built from the locale_language and locale_country
 * resources.
 */
package com.gallavio.android;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.localization.MessageKeyResolver;
import app.localization.MessageResolver;

public class AndroidLocalization extends MessageKeyResolver {

    /**
     * Resource values keyed by resource name; only successful lookups are stored, so a missing
     * name is looked up again on every call.
     */
    private final HashMap<String, String> cache;

    private final Context context;

    public enum DateFormats {
        SHORT, LONG, MEDIUM
    }

    public AndroidLocalization(@NonNull Context context) {
        cache = new HashMap<>();
        this.context = context;
    }

    @NonNull
    public static MessageResolver create(Context context) {
        return new AndroidLocalization(context);
    }

    @Override
    public String getStringForSuffix(String key, String suffix) {
        // Same path as getStringOrDefault and getStringWithSuffix: the inherited
        // resolveQuantityKey with quantity 0 and the quantity flag false, with no ${N}
        // substitution afterwards.
        return resolveQuantityKey(key, suffix, 0, false);
    }

    @Override
    public String getStringWithSuffix(String key, String suffix) {
        return getStringForSuffix(key, suffix);
    }

    @Override
    public String getQuantityStringWithSuffix(String key, String suffix, int quantity) {
        // After resolving with the quantity flag on, every ${N} becomes the decimal count, e.g.
        // quantity 3 turns "${N} files" into "3 files".
        String string = resolveQuantityKey(key, suffix, quantity, true);
        return StringUtil.replaceAllOccurrences(string, "${N}", String.valueOf(quantity));
    }

    @Override
    public String getQuantityString(String key, int quantity) {
        // Same as getQuantityStringWithSuffix with a null suffix.
        String string = resolveQuantityKey(key, null, quantity, true);
        return StringUtil.replaceAllOccurrences(string, "${N}", String.valueOf(quantity));
    }

    @Override
    public Locale getLocale() {

        // Any failure reading either resource, not only a missing one, is logged and answered with
        // null, so callers must handle a null locale.
        try {
            String language = context.getString(R.string.locale_language);
            String country = context.getString(R.string.locale_country);
            return new Locale(language, country);
        } catch (Throwable t) {
            Logger.errorWithCause(AndroidLocalization.class.getSimpleName(),
                    AndroidLocalization::localeFailureMessage, t);
            return null;
        }
    }

    /**
     * @noinspection deprecation
     */
    @Override
    public String getStringOrDefault(String key, String dflt) {
        // dflt goes into the suffix slot of resolveQuantityKey, the same slot getStringForSuffix
        // fills with its suffix.
        return resolveQuantityKey(key, dflt, 0, false);
    }

    public String getStringWithFallback(String key, String dflt) {
        return getStringOrDefault(key, dflt);
    }

    @Override
    @NonNull
    public String getString(String key) {
        // An unknown name comes back from getStringResource as the name itself, and ${APP_NAME} is
        // then replaced in that value too.
        return replaceAppName(getStringResource(key));
    }

    @Override
    public String formatDate(long millis) {
        // Date only, with abbreviated month and no weekday; the private formatDate decides whether
        // the year is shown.
        return formatDate(millis, false);
    }

    @Override
    public String formatDateRange(long start, long end) {
        return formatDateRange2(start, end);
    }

    @Override
    public String formatTime(long millis) {
        // Gives the same date-only text as formatDate; no time of day is included.
        return formatDate(millis, false);
    }

    @Override
    public String formatNumber(long number) {
        // Treats number as epoch milliseconds and renders it with the device's short date pattern,
        // widened to a four-digit year by adjustYearPattern.
        String pattern = localizedDatePattern(DateFormats.SHORT, true);
        // A GMT calendar, so the fields printed match the GMT reading used by the other formatters
        // here.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.setTime(new Date(number));
        return DateFormat.format(pattern, date).toString();
    }

    @Override
    public String formatCount(long millis) {
        // Same as formatDate but with the weekday added.
        return formatDate(millis, true);
    }

    @Override
    public String formatRange(long startMillis, long endMillis) {
        return formatDateRange2(startMillis, endMillis);
    }

    @Override
    public String formatDuration(long millis) {
        // Reads millis as a timestamp in the default time zone and returns the localized name of
        // its weekday, looked up under the keys sunday to saturday.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        return getDayName(dayOfWeek);
    }

    @Override
    public String formatByteSize(long millis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; DateUtil.getMonthName turns it into a resource name
        // resolved with getString, and the year in the default zone is appended after a space.
        return getString(DateUtil.getMonthName(month)) + " " + year;
    }

    /**
     * Takes the device's localized date pattern, medium for MEDIUM while SHORT and LONG both use
     * the default short format, and adjusts its year part.
     */
    private String localizedDatePattern(DateFormats datePattern, boolean showYear) {
        SimpleDateFormat df;

        switch (datePattern) {
            case MEDIUM:
                // The casts expect the platform to return a SimpleDateFormat; any other DateFormat
                // type would throw ClassCastException.
                df = (SimpleDateFormat) DateFormat.getMediumDateFormat(context);
                break;

            default:
                df = (SimpleDateFormat) DateFormat.getDateFormat(context);
        }

        String pattern = df.toLocalizedPattern();
        return adjustYearPattern(pattern, showYear);
    }

    /**
     * With showYear the year is widened to four letters: "M/d/yy" has no "yyyy" or "yyy" but has
     * "yy", so it becomes "M/d/yyyy", while a pattern already holding "yyyy" is kept. Without
     * showYear the token is empty, which every string contains, so every "y" and every comma is
     * removed: "MMM d, yyyy" becomes "MMM d " and "MMM d" after the trim.
     */
    private String adjustYearPattern(String pattern, boolean showYear) {
        String token;

        if (showYear) {
            token = "yyyy";
        } else {
            token = "";
        }

        if (pattern.contains(token)) {
            if (token.isEmpty()) {
                pattern = pattern.replace("y", token).replace(",", token);
            }
        } else {
            // Longest run checked first, so "yyy" becomes "yyyy" rather than "yy" being replaced
            // inside it to give five letters.
            if (pattern.contains("yyy")) {
                pattern = pattern.replace("yyy", token);
            } else if (pattern.contains("yy")) {
                pattern = pattern.replace("yy", token);
            } else {
                pattern = pattern.replace("y", token);
            }
        }

        // Trimming drops the spaces left where the year or a comma was removed.
        return pattern.trim();
    }

    /**
     * Formats a single instant, start equal to end, as a date in GMT with an abbreviated month;
     * the year is left out when the instant falls in the current year.
     */
    private String formatDate(long timestamp, boolean showWeekday) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (showWeekday) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_WEEKDAY;
        }

        // The GMT calendar matches the "GMT" zone passed to formatDateRange, so the year compared
        // is the year that would be printed; today uses the default zone.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.setTime(new Date(timestamp));
        Calendar today = Calendar.getInstance();
        if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        }
        // A fresh Formatter per call, since formatDateRange appends its output to the Formatter's
        // buffer and reusing one would pile up earlier results.
        StringBuilder sb = new StringBuilder(50);
        Formatter f = new Formatter(sb, Locale.getDefault());

        return DateUtils.formatDateRange(context, f, timestamp, timestamp, flags, "GMT")
                .toString();
    }

    /**
     * Formats the span between two timestamps in GMT with all names abbreviated; the year is
     * omitted only when both ends fall in the current year, so a span from this year into next
     * year keeps it.
     */
    private String formatDateRange2(long fromTimestamp, long toTimestamp) {
        Calendar date1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date1.setTime(new Date(fromTimestamp));
        Calendar date2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date2.setTime(new Date(toTimestamp));
        // Despite its name, sameYear holds only whether the start lies in the current year; the
        // end is checked on its own just below.
        boolean sameYear = date1.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        boolean date2InThisYear =
                date2.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        if (sameYear && date2InThisYear) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        }
        StringBuilder sb = new StringBuilder(50);
        Formatter f = new Formatter(sb, Locale.getDefault());
        return DateUtils.formatDateRange(context, f, fromTimestamp, toTimestamp, flags, "GMT")
                .toString();
    }

    @NonNull
    private String getStringResource(String key) {
        // A cache hit returns without touching resources.
        String value = cache.get(key);

        if (value != null) {
            return value;
        }

        try {
            // getIdentifier returns 0 for an unknown name, and getString then throws, which lands
            // in the catch.
            int resourceIdentifier = context.getResources()
                    .getIdentifier(key, "string", context.getPackageName());
            value = context.getString(resourceIdentifier);
            cache.put(key, value);
        } catch (Exception e) {
            // The key itself is returned and not cached, so the next call tries the resource
            // again.
            value = key;
            Logger.info(AndroidLocalization.class.getSimpleName(),
                    () -> missingStringMessage(key));
        }

        return value;
    }

    @NonNull
    private String replaceAppName(String nextValue) {
        // Resolved through getStringResource, so app_name is cached after first use; if it is
        // missing, the literal text app_name is inserted.
        return StringUtil.replaceAllOccurrences(nextValue, "${APP_NAME}",
                getStringResource("app_name"));
    }

    private String getDayName(int day) {
        switch (day) {
            case Calendar.SUNDAY:
                return getString("sunday");
            case Calendar.MONDAY:
                return getString("monday");
            case Calendar.TUESDAY:
                return getString("tuesday");
            case Calendar.WEDNESDAY:
                return getString("wednesday");
            case Calendar.THURSDAY:
                return getString("thursday");
            case Calendar.FRIDAY:
                return getString("friday");
            case Calendar.SATURDAY:
                return getString("saturday");
            // Any value outside Calendar.SUNDAY to Calendar.SATURDAY gives null.
            default:
                return null;
        }
    }

    private static String missingStringMessage(String key) {
        return "Cannot load string named: " + key + " returning key";
    }

    private static String localeFailureMessage() {
        return "Failed to retrieve resources locale";
    }

}
