package com.gallavio.util;

/**
 * The current time in milliseconds; the system clock by default, another one in tests.
 */
public interface Clock {

    long now();

    static Clock system() {
        return System::currentTimeMillis;
    }
}
