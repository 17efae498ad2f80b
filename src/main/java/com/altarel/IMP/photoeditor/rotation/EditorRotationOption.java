package com.altarel.IMP.photoeditor.rotation;

/**
 * The turns and flips the photo editor's rotation tool offers.
 */
public enum EditorRotationOption {
    ROTATE_LEFT,
    ROTATE_RIGHT,
    FLIP_VERTICAL,
    FLIP_HORIZONTAL
}
