package com.gallavio.sapi.exceptions;

import java.io.IOException;

/**
 * The server refused the call: 401 (login needed) or 403 (disabled user).
 */
public class NotAuthorizedCallException extends IOException {

    public enum NotAuthorizedReason { UNKNOWN, DISABLED_USER }

    private final NotAuthorizedReason reason;

    public NotAuthorizedCallException(NotAuthorizedReason reason) {
        super("Not authorized: " + reason);
        this.reason = reason;
    }

    public NotAuthorizedReason getReason() {
        return reason;
    }
}
