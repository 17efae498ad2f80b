package com.altarel.IMP.exception;

import java.io.IOException;

/**
 * Thrown when an operation needs the network and there is none.
 */
public class NoConnectionException extends IOException {
    public NoConnectionException() {
        super("no network connection");
    }
}
