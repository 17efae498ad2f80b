package com.altarel.realtimes.sdksupport;

/**
 * The transition set a story style uses between scenes; each constant maps to the RealTimes
 * transition of the same name.
 */
public enum StoryStyleTransitions {
    BLEND,
    SWIPE,
    BAR_SWIPE,
    SQUARES,
    FLASH,
    CUT,
    ACTION,
    HEARTS,
    PARTY,
    MEMORIES,
    COMIC,
    BIRTHDAY
}
