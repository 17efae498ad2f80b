/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.gallavio.android.controller;

public final class EmptyControllerOne {
}
