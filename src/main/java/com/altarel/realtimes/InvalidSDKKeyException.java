package com.altarel.realtimes;

/**
 * The SDK was not initialized with a valid API key, so its features refuse to run.
 */
public class InvalidSDKKeyException extends RuntimeException {
    public InvalidSDKKeyException(String message) {
        super(message);
    }
}
