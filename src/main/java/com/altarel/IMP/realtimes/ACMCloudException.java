package com.altarel.IMP.realtimes;

/**
 * Preparing a story's media from the cloud failed; the cause is the last download error.
 */
public class ACMCloudException extends Exception {
    public ACMCloudException(Throwable cause) {
        super(cause != null ? cause.getMessage() : "asset preparation failed", cause);
    }
}
