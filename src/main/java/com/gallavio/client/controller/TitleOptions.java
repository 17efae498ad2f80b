package com.gallavio.client.controller;

/**
 * Options for a dialog's custom title view. The display manager builds its titles without any, so
 * it passes none.
 */
public class TitleOptions {
}
