package position;

import bounds.TrackBounds;

/**
 * Turns a scroll fraction (0 at the top of the list, 1 at its end) into the handle's position on
 * the track.
 */
public class HandlePositionCalculator {

    private final TrackBounds bounds;

    public HandlePositionCalculator(TrackBounds bounds) {
        this.bounds = bounds;
    }

    public float getPosition(float fraction) {
        float clamped = Math.max(0f, Math.min(1f, fraction));
        return bounds.getTop() + clamped * (bounds.getBottom() - bounds.getTop());
    }
}
