/*
 * Final class with no members; it cannot be subclassed and holds no state.
 */
package com.gallavio.client.controller;

public final class ReservedHolder {
}
