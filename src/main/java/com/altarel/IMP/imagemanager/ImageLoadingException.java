package com.altarel.IMP.imagemanager;

import java.io.IOException;

/**
 * An image could not be loaded; the error code is the server's HTTP status.
 */
public class ImageLoadingException extends IOException {
    private final int errorCode;

    public ImageLoadingException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
