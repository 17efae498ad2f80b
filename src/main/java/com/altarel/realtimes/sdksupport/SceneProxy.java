/*
 * Carries a scene's item, start, length and selection as serializable final fields; Scene.toProxy
 * fills it and Scene.fromProxy reads it back.
 */
package com.altarel.realtimes.sdksupport;

import java.io.Serializable;

/**
 * The serialized form of a story scene passed between the SDK and its story screens.
 */
public class SceneProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as a proxy so the scene serializes together with its item.
     */
    private final MediaItemProxy mMediaItem;
    private final long mStartTime;
    private final long mDuration;
    /**
     * A snapshot: a later Scene.setSelected call does not change a proxy already made.
     */
    private final boolean mSelected;

    public SceneProxy(MediaItemProxy mediaItem, long startTime, long duration, boolean selected) {
        mMediaItem = mediaItem;
        mStartTime = startTime;
        mDuration = duration;
        mSelected = selected;
    }

    public MediaItemProxy getMediaItem() {
        return mMediaItem;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
