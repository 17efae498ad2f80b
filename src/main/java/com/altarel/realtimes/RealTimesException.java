package com.altarel.realtimes;

/**
 * Generic SDK exception, thrown when a call cannot be carried out; the message tells why.
 */
public class RealTimesException extends Exception {
    public RealTimesException(String message) {
        super(message);
    }
}
