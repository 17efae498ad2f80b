/*
 * Empty final class with no members that cannot be subclassed.
 */
package com.gallavio.client.collection;

public final class ItemMarker {}
