/*
 * Guesses whether the soft keyboard is shown by comparing the root view's height with the visible
 * window frame height captured once at construction.
 */
package app.media4;

import android.graphics.Rect;
import android.view.View;

public class KeyboardVisibilityDetector {
    private int fullHeight = 0;
    private View rootView;

    public KeyboardVisibilityDetector(View rootActivityView) {
        rootView = rootActivityView;
        captureFullHeight();
    }

    private void captureFullHeight() {
        if (fullHeight == 0) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            fullHeight = r.height();
        }
    }

    /**
     * The gap must exceed 100 pixels, e.g. 1920 - 1200 = 720 counts as visible. A view taller than
     * the baseline moves the baseline up to its height.
     */
    public boolean isKeyboardVisible() {
        int height = fullHeight - rootView.getHeight();
        if (height < 0) {
            height = -height;
            fullHeight = rootView.getHeight();
        }
        
        return height > 100;
    }
}
