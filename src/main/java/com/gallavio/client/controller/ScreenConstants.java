/*
 * Declares an empty final class that holds no constants or methods.
 */
package com.gallavio.client.controller;

public final class ScreenConstants {
}
