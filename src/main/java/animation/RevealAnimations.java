/*
 * Builds a circular reveal animation for a view that implements the Material circular-reveal
 * widget interface, plus a listener that manages the widget's reveal cache around that animation.
 * createCircularReveal runs two animators side by side: one drives the widget's own RevealInfo
 * property toward the target center and radius, and the other is the platform reveal that clips
 * the view itself. The widget must already carry a RevealInfo, because its radius becomes the
 * starting radius. A listener from createRevealListener, attached to the returned animator, builds
 * the cache on start and releases it on end.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.annotation.NonNull;

import com.google.android.material.circularreveal.CircularRevealWidget;

final public class RevealAnimations {
    @NonNull
    public static Animator createCircularReveal(@NonNull CircularRevealWidget circularRevealView, float revealX, float revealY, float finalRadius) {
        // Animates the widget's reveal state toward a RevealInfo at (revealX, revealY) with
        // finalRadius, using the Material evaluator to interpolate between RevealInfo values.
        ObjectAnimator revealInfoAnimator =
                ObjectAnimator.ofObject(
                        circularRevealView,
                        CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                        CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                        new CircularRevealWidget.RevealInfo(revealX, revealY, finalRadius));

        CircularRevealWidget.RevealInfo revealInfo = circularRevealView.getRevealInfo();

        // Without a RevealInfo there is no starting radius for the platform animator, so the call
        // fails instead of guessing one.
        if (revealInfo == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        float startRadius = revealInfo.radius;
        // The cast requires the CircularRevealWidget to also be a View. The float center is
        // truncated to int; 10.7 becomes 10.
        Animator circularRevealAnimator =
                ViewAnimationUtils.createCircularReveal(
                        (View) circularRevealView, (int) revealX, (int) revealY, startRadius, finalRadius);

        AnimatorSet revealAnimatorSet = new AnimatorSet();
        // playTogether starts both animators at once, so the widget's reveal state and the
        // platform clip stay in step.
        revealAnimatorSet.playTogether(revealInfoAnimator, circularRevealAnimator);
        return revealAnimatorSet;
    }

    @NonNull
    public static Animator.AnimatorListener createRevealListener(
            @NonNull final CircularRevealWidget circularRevealView) {

        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                circularRevealView.destroyCircularRevealCache();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                circularRevealView.buildCircularRevealCache();
            }
        };
    }
}
