package com.altarel.realtimes.sdksupport;

/**
 * Where a story style places its title text.
 */
public enum StoryStyleTitleAlignment {
    CENTER,
    LEFT,
    RIGHT
}
