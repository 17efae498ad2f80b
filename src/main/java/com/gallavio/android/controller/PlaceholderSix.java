/*
 * Declares an empty final class with no members or behaviour.
 */
package com.gallavio.android.controller;

public final class PlaceholderSix {
}
