/*
 * Declares an empty final class with no fields or methods.
 */
package com.gallavio.android.controller;

public final class UnusedPlaceholderF2 {
}
