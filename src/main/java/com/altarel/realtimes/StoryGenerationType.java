package com.altarel.realtimes;

/**
 * How a story was generated. Stories pass the ordinal across the SDK boundary.
 */
public enum StoryGenerationType {
    STANDARD
}
