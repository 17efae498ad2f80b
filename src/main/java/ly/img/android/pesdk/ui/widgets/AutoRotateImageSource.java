/*
 * An image view that turns itself to match the screen orientation. On attach it snaps to the
 * current rotation and subscribes to OrientationSensor, and each later change runs a 400 ms
 * rotation animation. It unsubscribes on detach, and both steps are skipped in the layout editor.
 */
package ly.img.android.pesdk.ui.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;

import ly.img.android.pesdk.utils.OrientationSensor;
import ly.img.android.pesdk.utils.RotationNormalizingListener;

public class AutoRotateImageSource extends ImageSourceView implements OrientationSensor.OrientationListener {

    public AutoRotateImageSource(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onOrientationChange(OrientationSensor.ScreenOrientation orientation) {
        int newRotationInt = orientation.getRotation();
        boolean isVertical = newRotationInt % 180 == 0;
        float currentRotation = getRotation() % 360;
        float newRotation = newRotationInt;

        // rotate the short way round
        if (Math.abs(currentRotation - newRotation) > 180f) {
            // Example: at 270 heading to 0 the gap is 270, and since 270 is larger the target
            // becomes 360; from 0 heading to 270 it becomes -90.
            if (currentRotation > newRotation) {
                newRotation = newRotationInt + 360;
            } else {
                newRotation = newRotationInt - 360;
            }
        }

        if (!isVertical) {
            int height = getHeight();
            int width = getWidth();

        }

        // Compares the raw rotation with the target, so no animation starts when the view already
        // sits there.
        if (getRotation() != newRotationInt) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(this, "rotation", currentRotation, newRotation)
                    );
            set.addListener(new RotationNormalizingListener(this));
            set.setDuration(400);
            set.start();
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
