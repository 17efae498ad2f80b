package com.altarel.realtimes.sdksupport;

import java.io.Serializable;

/**
 * The form of a VideoSegmentScore that crosses the SDK boundary.
 */
public class VideoSegmentScoreProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long mStartTime;
    private final long mDuration;
    private final float mScore;

    public VideoSegmentScoreProxy(long startTime, long duration, float score) {
        mStartTime = startTime;
        mDuration = duration;
        mScore = score;
    }

    public long getStartTime() { return mStartTime; }
    public long getDuration() { return mDuration; }
    public float getScore() { return mScore; }
}
