package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * A stretch of the transition track: which transition is drawn, on which layer, and which side
 * (0 front, 1 back) is the active one. Fade sections (fade in, fade out, pass through) belong to
 * the story's structure and keep their transition; the others take the story's transition style.
 */
public class CompositionTrackSection extends TrackSection {

    public static final class TransitionInfo {
        private final RealTimesTransition transition;
        private final int variant;
        private final boolean fixed;

        TransitionInfo(RealTimesTransition transition, int variant, boolean fixed) {
            this.transition = transition;
            this.variant = variant;
            this.fixed = fixed;
        }

        public RealTimesTransition getTransition() {
            return transition;
        }

        public int getVariant() {
            return variant;
        }

        public boolean isFixed() {
            return fixed;
        }
    }

    private TransitionInfo transitionInfo;
    private final int side;
    private final int layer;

    public CompositionTrackSection(RealTimesTransition transition, int targetStart, int targetEnd, int layer) {
        this(transition, targetStart, targetEnd, layer, layer);
    }

    public CompositionTrackSection(RealTimesTransition transition, int targetStart, int targetEnd, int side, int layer) {
        super(targetStart, targetEnd, targetStart, targetEnd);
        this.transitionInfo = new TransitionInfo(transition, 0, transition.isFadeTransition());
        this.side = side;
        this.layer = layer;
    }

    public RealTimesTransition getTransition() {
        return transitionInfo.getTransition();
    }

    public TransitionInfo getTransitionInfo() {
        return transitionInfo;
    }

    /**
     * @param variant Which of the transition's four variants is drawn.
     */
    public void setTransition(RealTimesTransition transition, int variant) {
        transitionInfo = new TransitionInfo(transition, variant, transitionInfo.isFixed());
    }

    public int getSide() {
        return side;
    }

    public int getLayer() {
        return layer;
    }

    @Override
    public String toString() {
        return "T:" + getTransition() + "/" + transitionInfo.getVariant() + " side " + side + " layer " + layer
                + " TargetStart: " + targetStart + " TargetEnd: " + targetEnd;
    }
}
