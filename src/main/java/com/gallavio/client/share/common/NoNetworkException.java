package com.gallavio.client.share.common;

/**
 * Thrown when a share link is asked for while the cloud cannot be reached.
 */
public class NoNetworkException extends Exception {
}
