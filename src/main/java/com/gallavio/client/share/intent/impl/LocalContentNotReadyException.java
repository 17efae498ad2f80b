package com.gallavio.client.share.intent.impl;

/**
 * Thrown when an item to share has neither a local file nor a downloaded copy.
 */
public class LocalContentNotReadyException extends Exception {
}
