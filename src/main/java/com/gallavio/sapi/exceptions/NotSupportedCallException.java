package com.gallavio.sapi.exceptions;

import java.io.IOException;

/**
 * The server does not know the call: 404 (not found) or 501 (not implemented).
 */
public class NotSupportedCallException extends IOException {

    public enum Cause { NotFound, NotImplemented }

    private final Cause reason;

    public NotSupportedCallException(Cause reason) {
        super("Not supported: " + reason);
        this.reason = reason;
    }

    public boolean isNotImplemented() {
        return reason == Cause.NotImplemented;
    }
}
