/*
 * Lazily creates one shared holder of date formats built for a locale, and lets callers rebuild
 * them. getInstance creates the holder on first call with the default locale. configure replaces
 * every format for a given locale, and reset empties the holder and drops it so the next
 * getInstance builds a new one. Locale-dependent formats take their symbols from the locale but
 * mostly use fixed field orders with Japanese variants, while the ISO and EXIF formats always use
 * US symbols.
 */
package app.media4;

import com.altarel.IMP.ui.application.ApplicationState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatCache {
    private static DateFormatCache instance;

    private SimpleDateFormat longDate;
    private SimpleDateFormat mediumDate;
    private SimpleDateFormat longDateNoYear;
    private SimpleDateFormat monthYear;
    private SimpleDateFormat monthDay;
    private SimpleDateFormat yearOnly;
    private SimpleDateFormat monthOnly;
    private SimpleDateFormat isoDateTime;
    private SimpleDateFormat dateWithYear;
    private SimpleDateFormat dateTimeLong;
    private SimpleDateFormat dateTimeShort;

    private SimpleDateFormat timeOnly;

    private SimpleDateFormat exifDateTime;

    private DateFormatCache() {
        configure(null);
    }

    /**
     * The old holder's formats are nulled before it is dropped, so a caller still holding that
     * instance gets null from its getters rather than stale formats.
     */
    public synchronized static void reset() {
        DateFormatCache formatCache = DateFormatCache.instance;
        if (formatCache != null) {
            formatCache.clearFormats();
        }

        DateFormatCache.instance = null;
    }

    public synchronized static DateFormatCache getInstance() {
        if (DateFormatCache.instance == null) {
            DateFormatCache.instance = new DateFormatCache();
        }

        return DateFormatCache.instance;
    }

    private void clearFormats() {
        longDate = null;
        mediumDate = null;
        longDateNoYear = null;
        monthYear = null;
        monthDay = null;
        yearOnly = null;
        monthOnly = null;
        isoDateTime = null;
        dateWithYear = null;
        dateTimeLong = null;
        dateTimeShort = null;
        timeOnly = null;
        exifDateTime = null;
    }

    /**
     * A null locale means Locale.getDefault(). Each call builds new format objects, so formats
     * taken from earlier getter calls keep the old settings.
     */
    public synchronized void configure(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        String datePattern;

        longDate = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, locale);
        mediumDate = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);

        longDateNoYear = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, locale);
        String language = locale.getLanguage();
        boolean japaneseLanguage = language.equalsIgnoreCase("ja");
        // strip the year from the locale's long date pattern
        if (language.equalsIgnoreCase("zh") || language.equalsIgnoreCase("ko") || japaneseLanguage) {
            // Removes each y together with the single character after it, e.g. a pattern y年M月d日
            // becomes " M月d日".
            datePattern = longDateNoYear.toPattern().replaceAll("y(.)", " ");
        } else {
            // Removes the year letters with adjacent spaces, dots or commas and an optional quoted
            // literal before or after them; e.g. MMMM d, yyyy becomes "MMMM d ".
            datePattern = longDateNoYear.toPattern().replaceAll("('[\\w\\.]*')?([\\s\\.,]*y+[\\s\\.,]*('[\\w\\.]*')?)", " ");
        }
        longDateNoYear.applyPattern(datePattern);

        // Taking the instance from the locale and then replacing its pattern keeps the locale's
        // month names while fixing the field order.
        monthYear = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        monthYear.applyPattern("MMMM yyyy");

        yearOnly = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        yearOnly.applyPattern("yyyy");

        monthOnly = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        monthOnly.applyPattern("MMM");

        monthDay = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        if (japaneseLanguage) {
            monthDay.applyPattern("MMM dd日");
        } else {
            monthDay.applyPattern("MMM dd");
        }

        // US symbols keep the digits ASCII. No time zone is set, so it formats in the default
        // zone, with ZZZ printing a numeric offset such as +0100.
        isoDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);

        dateWithYear = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        if (japaneseLanguage) {
            dateWithYear.applyPattern("yyyy年 MMM dd日");
        } else {
            dateWithYear.applyPattern("MMM dd, yyyy");
        }

        // The 24-hour choice is read from the device setting when configure runs, so a later
        // change shows only after configure is called again.
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(ApplicationState.getInstance().getApplicationContext());
        String timePattern;

        if (is24HourFormat) {
            timePattern = "HH:mm";
        } else if (japaneseLanguage) {
            // Japanese 12-hour time puts the AM/PM marker before the hour.
            timePattern = "ah:mm";
        } else {
            timePattern = "hh:mm a";
        }

        timeOnly = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        timeOnly.applyPattern(timePattern);

        dateTimeLong = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        if (japaneseLanguage) {
            dateTimeLong.applyPattern("yyyy年 MMM dd日, " + timePattern);
        } else {
            dateTimeLong.applyPattern("MMM dd, yyyy, " + timePattern);
        }

        dateTimeShort = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        if (japaneseLanguage) {
            dateTimeShort.applyPattern("MMMd日 " + timePattern);
        } else {
            dateTimeShort.applyPattern("MMM dd, " + timePattern);
        }

        // EXIF-style date-time, always read and written as UTC with US symbols whatever the
        // configured locale.
        exifDateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        exifDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SimpleDateFormat getYearFormat() {
        return yearOnly;
    }

    public SimpleDateFormat getMediumDateFormat() {
        return mediumDate;
    }

    public SimpleDateFormat getMonthFormat() {
        return monthOnly;
    }

    public SimpleDateFormat getDateWithYearFormat() {
        return dateWithYear;
    }

    public SimpleDateFormat getDateTimeLongFormat() {
        return dateTimeLong;
    }

    public SimpleDateFormat getIsoDateTimeFormat() {
        return isoDateTime;
    }

    public SimpleDateFormat getExifDateTimeFormat() {
        return exifDateTime;
    }

}
