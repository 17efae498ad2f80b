/*
 * Declares an empty final class with no fields or methods.
 */
package com.gallavio.android.activities;

public final class ReservedConstants1 {
}
