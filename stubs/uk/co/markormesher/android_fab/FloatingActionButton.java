// Stand-in for the android-fab library's FloatingActionButton (uk.co.markormesher:android-fab),
// which Maven Central does not serve. Only what the app calls, under the library's names:
// show() shows the button, hide(animate) hides it, isSpeedDialMenuOpen() tells whether the
// speed-dial menu is open and closeSpeedDialMenu() closes it.
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FloatingActionButton extends FrameLayout {

    private SpeedDialMenuAdapter speedDialMenuAdapter;
    private boolean speedDialMenuOpen;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpeedDialMenuAdapter(SpeedDialMenuAdapter speedDialMenuAdapter) {
        this.speedDialMenuAdapter = speedDialMenuAdapter;
        if (speedDialMenuAdapter == null) {
            speedDialMenuOpen = false;
        }
    }

    /** Shows the button. */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /** Hides the button; the speed-dial menu closes with it. */
    public void hide(boolean animate) {
        speedDialMenuOpen = false;
        setVisibility(View.GONE);
    }

    /** Whether the speed-dial menu is open. */
    public boolean isSpeedDialMenuOpen() {
        return speedDialMenuOpen;
    }

    /** Closes the speed-dial menu. */
    public void closeSpeedDialMenu() {
        speedDialMenuOpen = false;
    }
}
