package bounds;

/**
 * The vertical stretch, top to bottom in pixels, that a fast scroller's handle may travel.
 */
public class TrackBounds {

    private final float top;
    private final float bottom;

    public TrackBounds(float top, float bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }
}
