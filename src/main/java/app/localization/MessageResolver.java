/*
 * Declares the localization operations the app calls: formatting of sizes, counts, numbers, dates,
 * times, durations and ranges, the active locale, a presence check, and string lookup by key.
 * Lookup comes with variants for prefixes, suffixes, plural quantities, defaults, fallback chains
 * and error codes. MessageKeyResolver builds its key-composing members on top of getString.
 */
package app.localization;

import java.util.Locale;

public interface MessageResolver {

    String formatByteSize(long value);

    String formatCount(long count);

    String formatDate(long millis);

    String formatDateRange(long startMillis, long endMillis);

    String formatDuration(long durationMs);

    String formatNumber(long number);

    String formatRange(long from, long to);

    String formatTime(long millis);

    String getErrorMessage(String code, String details);

    String getGenericErrorMessage(String details);

    Locale getLocale();

    String getPrefixedString(String globalKey, String key);

    String getQuantityString(String key, int qty);

    String getQuantityStringWithSuffix(String key, String suffix, int qty);

    String getString(String key);

    String getStringForSuffix(String key, String alternativeSuffix);

    String getStringOrDefault(String key, String def);

    String getStringWithFallback(String key, String... otherKeys);

    String getStringWithSuffix(String key, String alternativeSuffix);

    String getSimpleErrorMessage(String key);

    boolean hasMessage(String key);
}
