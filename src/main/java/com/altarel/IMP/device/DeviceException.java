/*
 * Checked exception for device failures, with a message and optionally the underlying cause.
 */
package com.altarel.IMP.device;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
