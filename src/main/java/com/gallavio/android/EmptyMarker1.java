/*
 * Declares an empty final class with no members or behavior.
 */
package com.gallavio.android;

public final class EmptyMarker1 {
}
