package com.altarel.realtimes.tracking;

/**
 * Something the SDK counts about its own use, handed to RealTimesSDK for tracking.
 */
public abstract class SDKEvent {
    public abstract String getName();
}
