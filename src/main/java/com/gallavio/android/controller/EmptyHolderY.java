/*
 * Declares an empty final class with no members beyond the default constructor.
 */
package com.gallavio.android.controller;

public final class EmptyHolderY {}
