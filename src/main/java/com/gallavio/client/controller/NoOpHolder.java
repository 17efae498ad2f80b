/*
 * Empty final class with no members or behavior.
 */
package com.gallavio.client.controller;

public final class NoOpHolder {}
