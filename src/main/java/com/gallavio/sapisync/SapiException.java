package com.gallavio.sapisync;

/**
 * A failed SAPI call: the server's error code ("PRO-1122", "HTTP-402", ...) with its message and
 * cause. The nested kinds stand for the failures that have no server code of their own.
 */
public class SapiException extends Exception {

    private final String code;

    /** data: the error's extra data from the answer, not kept. */
    public SapiException(String code, String message, String cause, String data) {
        super((message == null || message.isEmpty() ? "Unknown" : message) + " (code: " + code + ")"
                + (cause == null || cause.isEmpty() ? "" : ", cause: " + cause));
        this.code = code;
    }

    public SapiException(String code, String message, String cause) {
        this(code, message, cause, null);
    }

    public SapiException(String code, String cause) {
        this(code, null, cause, null);
    }

    public String getCode() {
        return code;
    }

    /** The answer could not be understood. */
    public static class Unknown extends SapiException {
        public Unknown() {
            super("UNKNOWN", null);
        }
    }

    /** The server could not be reached. */
    public static class NoConnection extends SapiException {
        public NoConnection() {
            super("NO_CONNECTION", null);
        }
    }

    /** The server does not know the call (404 or 501). */
    public static class CallNotSupported extends SapiException {
        public CallNotSupported() {
            super("NOT_SUPPORTED", null);
        }
    }

    /** The account has to pay for the call (HTTP 402). */
    public static class PaymentRequired extends SapiException {
        public PaymentRequired() {
            super("HTTP-402", null);
        }
    }
}
