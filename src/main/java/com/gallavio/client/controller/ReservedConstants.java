/*
 * Declares a final class that has no fields or methods.
 */
package com.gallavio.client.controller;

public final class ReservedConstants {
}
