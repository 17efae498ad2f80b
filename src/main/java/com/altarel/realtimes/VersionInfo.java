package com.altarel.realtimes;

/**
 * Package version
 */
public class VersionInfo {

    /**
     * Version of the SDK
     */
    public static final String SDK_VERSION = "5.1.3";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private VersionInfo() {
        // The constructor is private and can only be invoked by this class.
    }
}
