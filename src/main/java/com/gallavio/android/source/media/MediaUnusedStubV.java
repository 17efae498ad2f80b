/*
 * Declares an empty final class with no fields or methods.
 */
package com.gallavio.android.source.media;

public final class MediaUnusedStubV {
}
