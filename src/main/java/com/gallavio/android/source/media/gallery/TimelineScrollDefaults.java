/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.gallavio.android.source.media.gallery;

public final class TimelineScrollDefaults {
}
