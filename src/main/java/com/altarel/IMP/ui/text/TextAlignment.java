package com.altarel.IMP.ui.text;

/**
 * Horizontal alignment of a title or text overlay.
 */
public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
