package com.gallavio.sapi.exceptions;

import java.io.IOException;

/**
 * The server answered 503: the service is unavailable for now.
 */
public class ServiceUnavailableException extends IOException {

    public ServiceUnavailableException() {
        super("Service unavailable");
    }
}
