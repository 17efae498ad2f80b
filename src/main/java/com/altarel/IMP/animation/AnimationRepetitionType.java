package com.altarel.IMP.animation;

/**
 * How an animation repeats: from the first image again, or back and forth.
 */
public enum AnimationRepetitionType {
    LOOP,
    BOUNCE
}
