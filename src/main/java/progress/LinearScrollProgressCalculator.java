package progress;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import bounds.TrackBounds;

/**
 * Progress that grows evenly along the track: a touch at the track's top is 0, at its bottom 1;
 * the list's progress is its scroll offset over its scrollable range.
 */
public class LinearScrollProgressCalculator extends TouchScrollProgressCalculator {

    private final TrackBounds bounds;

    public LinearScrollProgressCalculator(TrackBounds bounds) {
        this.bounds = bounds;
    }

    @Override
    public float getScrollProgressFraction(RecyclerView recyclerView) {
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (float) recyclerView.computeVerticalScrollOffset() / range));
    }

    @Override
    public float getTouchProgress(MotionEvent event) {
        float height = bounds.getBottom() - bounds.getTop();
        if (height <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (event.getY() - bounds.getTop()) / height));
    }
}
