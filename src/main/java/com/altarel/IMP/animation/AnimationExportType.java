package com.altarel.IMP.animation;

/**
 * The file an animation is exported to.
 */
public enum AnimationExportType {
    GIF,
    VIDEO
}
