/*
 * Declares an empty final class with no constants, fields or methods.
 */
package com.gallavio.android.source.media.gallery;

public final class GalleryConstants {
}
