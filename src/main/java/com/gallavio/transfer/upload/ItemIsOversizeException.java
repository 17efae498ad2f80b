package com.gallavio.transfer.upload;

/**
 * The item is larger than the server accepts, so it is not queued for upload.
 */
public class ItemIsOversizeException extends Exception {
}
