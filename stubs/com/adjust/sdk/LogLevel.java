// Stand-in for the Adjust attribution SDK's log levels (not on Maven Central).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS
}
