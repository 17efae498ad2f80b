package com.gallavio.http;

import java.io.IOException;

/**
 * Refuses a connection while the device is roaming, when the user's roaming saver forbids it.
 */
public class HttpConnectionForbiddenWhileRoamingException extends IOException {

    public HttpConnectionForbiddenWhileRoamingException() {
        super("Connection forbidden while roaming");
    }
}
