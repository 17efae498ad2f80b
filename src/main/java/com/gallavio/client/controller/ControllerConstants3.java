/*
 * Declares an empty final class with no declared members.
 */
package com.gallavio.client.controller;

public final class ControllerConstants3 {
}
