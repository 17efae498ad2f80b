// Stand-in for the Swrve SDK's data-centre choice (not on Maven Central).
package com.swrve.sdk.config;

public enum SwrveStack {
    US,
    EU
}
