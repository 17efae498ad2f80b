package com.gallavio.client.controller;

/**
 * Final and empty: it declares no members.
 */
public final class ControllerUtils {}
