package progress;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Progress of a list as a fraction from 0 (top) to 1 (end): from its scroll state, and from a
 * touch on a fast scroller's track.
 */
public abstract class TouchScrollProgressCalculator {

    public abstract float getScrollProgressFraction(RecyclerView recyclerView);

    public abstract float getTouchProgress(MotionEvent event);
}
