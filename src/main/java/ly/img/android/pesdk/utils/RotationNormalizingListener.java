// Stands in for the IMG.LY PhotoEditor SDK's listener of the auto-rotating views' turn animation (not served):
// once the turn is over, the view's rotation is brought back into 0..360 degrees, since the
// turn goes the short way round and may end outside it.
package ly.img.android.pesdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.annotation.NonNull;

public class RotationNormalizingListener extends AnimatorListenerAdapter {
    private final View view;

    public RotationNormalizingListener(@NonNull View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        float rotation = view.getRotation() % 360f;
        view.setRotation(rotation < 0 ? rotation + 360f : rotation);
    }
}
