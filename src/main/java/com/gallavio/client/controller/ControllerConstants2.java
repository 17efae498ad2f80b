/*
 * An empty final class that declares no fields or methods.
 */
package com.gallavio.client.controller;

public final class ControllerConstants2 {
}
