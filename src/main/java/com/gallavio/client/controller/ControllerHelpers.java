/*
 * Declares an empty final class that has no members or behavior.
 */
package com.gallavio.client.controller;

public final class ControllerHelpers {}
