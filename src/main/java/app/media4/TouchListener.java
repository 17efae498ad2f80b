package app.media4;

import android.view.MotionEvent;

/**
 * An interface for notifying listeners of touch events.
 */
public interface TouchListener {
    /**
     * Called upon touch events
     * @param e the event
     */
    boolean onTouchEvent (MotionEvent e);
}
