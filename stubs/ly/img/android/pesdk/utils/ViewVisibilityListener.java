// Stands in for the IMG.LY PhotoEditor SDK's ViewVisibilityListener (ly.img.android.pesdk.utils), which is not
// served: shows the views when their show or exit animation starts, and hides those that end faded out.
package ly.img.android.pesdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewVisibilityListener extends AnimatorListenerAdapter {
    private final View[] views;

    public ViewVisibilityListener(View... views) {
        this.views = views;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        for (View view : views) {
            if (view != null) view.setVisibility(view.getAlpha() <= 0f ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
