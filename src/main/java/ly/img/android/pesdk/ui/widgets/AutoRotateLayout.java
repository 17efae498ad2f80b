/*
 * A RelativeLayout that turns its content to match the screen orientation, snapping on attach and
 * animating over 400 ms on later changes reported by OrientationSensor. Only the latest animation
 * is kept, and a new orientation cancels the one still running.
 */
package ly.img.android.pesdk.ui.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ly.img.android.pesdk.utils.OrientationSensor;
import ly.img.android.pesdk.utils.RotationNormalizingListener;

public class AutoRotateLayout extends RelativeLayout implements OrientationSensor.OrientationListener {

    private AnimatorSet animator;

    public AutoRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onOrientationChange(OrientationSensor.ScreenOrientation orientation) {
        int newRotationInt = orientation.getRotation();
        boolean isVertical = newRotationInt % 180 == 0;
        // The modulo keeps the start angle within one turn, so an angle of 360 left by an earlier
        // animation counts as 0.
        float currentRotation = getRotation() % 360;
        float newRotation = newRotationInt;

        // rotate the short way round
        if (Math.abs(currentRotation - newRotation) > 180f) {
            // Example: from 0 towards 270 the gap exceeds 180 and the current angle is smaller, so
            // the target becomes -90 and the view turns a quarter the other way.
            if (currentRotation > newRotation) {
                newRotation = newRotationInt + 360;
            } else {
                newRotation = newRotationInt - 360;
            }
        }

        if (getRotation() != newRotationInt) {
            if (animator != null) {
                // Cancelling first keeps two animators from writing the rotation property at the
                // same time.
                animator.cancel();
            }
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(this, "rotation", currentRotation, newRotation)
                    );
            set.addListener(new RotationNormalizingListener(this));
            set.setDuration(400);
            set.start();
            animator = set;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setRotation(OrientationSensor.getScreenOrientation().getRotation());

        if(!isInEditMode()) {
            OrientationSensor.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(!isInEditMode()) {
            OrientationSensor.getInstance().removeListener(this);
        }
    }
}
