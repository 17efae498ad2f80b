/*
 * Declares a final class with no members and no methods.
 */
package com.gallavio.client.controller;

public final class ControllerUtils {
}
