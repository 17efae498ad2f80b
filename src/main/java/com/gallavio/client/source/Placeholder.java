/*
 * Empty final class with no members and no behavior.
 */
package com.gallavio.client.source;

public final class Placeholder {}
