/*
 * Declares a second empty final class, also with no members.
 */
package com.gallavio.android.activities.settings;

public final class UnusedSettingsPlaceholderTwo {
}
