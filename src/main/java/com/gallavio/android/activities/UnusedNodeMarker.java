/*
 * Empty final class; it declares no fields, constructors or methods.
 */
package com.gallavio.android.activities;

public final class UnusedNodeMarker {}
