package com.altarel.realtimes.sdksupport;

/**
 * The colour filter a story style applies to its media; each constant maps to the RealTimes
 * filter of the same name.
 */
public enum StoryStyleFilter {
    ORIGINAL,
    LIVELY,
    LIVELY_WARM,
    LIVELY_FRESH,
    INSTANT,
    VIBRANT,
    NOSTALGIA,
    POSTER,
    AVANTGARDE,
    NIGHT_FALL,
    NOIR,
    SEPIA,
    BLACK_AND_WHITE,
    AZURE,
    SURREAL
}
