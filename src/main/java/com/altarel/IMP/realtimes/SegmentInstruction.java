package com.altarel.IMP.realtimes;

/**
 * How one segment enters a story: kind 0 cuts to it, 1 blends into it from the previous segment,
 * 2 fades it in (the first segment), 3 blends into it and later fades it out.
 */
public final class SegmentInstruction {
    private final Segment segment;
    private final Segment previous;
    private final int kind;
    private long transitionDuration;

    private SegmentInstruction(Segment segment, Segment previous, int kind, long transitionDuration) {
        this.segment = segment;
        this.previous = previous;
        this.kind = kind;
        this.transitionDuration = transitionDuration;
    }

    public static SegmentInstruction forFirstSegment(Segment segment, long fadeDuration) {
        return new SegmentInstruction(segment, null, 2, fadeDuration);
    }

    public static SegmentInstruction cut(Segment segment) {
        return new SegmentInstruction(segment, null, 0, 0L);
    }

    /**
     * A blend lasts at most as long as the segment it leaves.
     */
    public static SegmentInstruction blend(Segment previous, Segment segment, long blendDuration) {
        return new SegmentInstruction(segment, previous, 1, Math.min(blendDuration, previous.getDuration()));
    }

    public Segment getSegment() {
        return segment;
    }

    public int getKind() {
        return kind;
    }

    public long getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(long transitionDuration) {
        this.transitionDuration = transitionDuration;
    }
}
