package com.gallavio.android.activities.puzzle

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.View
import com.ethiotelecom.androidsync.R
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

/** Animations used in the puzzle. */
class PuzzleAnimations {
    companion object {

        private fun launchConfetti(celebratingView: KonfettiView, onCompleted: () -> Unit) {
            val delay = 2000L
            // The emitter point is the horizontal centre of celebratingView and one third of its
            // height from the top, offset by the view's x and y.
            celebratingView.build()
                .addColors(
                    Color.parseColor("#D4AF37"),
                    Color.parseColor("#C0C0C0"),
                    Color.parseColor("#FFFFFF")
                )
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(delay)
                .addShapes(Shape.Square, Shape.Circle)
                .addSizes(Size(12), Size(16, 6f))
                .setPosition(celebratingView.x + celebratingView.width / 2, celebratingView.y + celebratingView.height / 3)
                .burst(100)

            // onCompleted is posted after the same 2000 ms delay passed to the emitter chain, so
            // it fires on that timer and is not tied to the last particle disappearing.
            celebratingView.postDelayed({ onCompleted.invoke() }, delay)
        }

        /** Makes the help border blink. */
        fun blinkHelpBorder(pieceView: View) {
            val blinkAnimation = 200L
            // If the piece has no help border view, nothing is started.
            pieceView.findViewById<View>(R.id.puzzle_piece_border_help)?.let { helpBorderView ->
                AnimatorSet().apply {
                    // Four 200 ms steps make two full blinks (800 ms), ending at alpha 0 so the
                    // border is hidden again.
                    playSequentially(
                        ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 0f, 1f).setDuration(blinkAnimation),
                        ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 1f, 0f).setDuration(blinkAnimation),
                        ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 0f, 1f).setDuration(blinkAnimation),
                        ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 1f, 0f).setDuration(blinkAnimation)
                    )
                }
            }?.start()
        }

        /** Makes the solved border blink. */
        fun flashSolvedBorder(pieceView: View) {
            val blinkAnimation = 200L
            pieceView.findViewById<View>(R.id.puzzle_piece_border_solved)?.let { helpBorderView ->
                AnimatorSet().apply {
                    // One 200 ms fade in and one fade out (400 ms), ending at alpha 0.
                    playSequentially(
                        ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 0f, 1f).setDuration(blinkAnimation),
                        ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 1f, 0f).setDuration(blinkAnimation)
                    )
                }
            }?.start()
        }

        /**
         * Animates the transition from the shuffled jigsaw pieces view to the final image view by
         * performing the following sequence:
         *
         * 1. Fades out the shuffled jigsaw pieces view (puzzleView), hiding it after the animation.
         * 2. Fades in the final assembled image view (finalView) after the shuffled view is hidden.
         * 3. Launches a confetti animation (celebratingView) once the shuffled view has faded out.
         *
         * @param puzzleView The view displaying the shuffled puzzle pieces to fade out.
         * @param finalView The view displaying the solved puzzle image to fade in.
         * @param celebratingView A KonfettiView shown after the puzzle is solved.
         * @param onCompleted Callback executed after confetti animation finishes.
         */
        fun playSolveSequence(
            puzzleView: View,
            finalView: View,
            celebratingView: KonfettiView,
            onCompleted: () -> Unit
        ) {
            val puzzleAnimationDuration = 1500L
            val finalPuzzleAnimationDuration = 300L

            AnimatorSet().apply {
                val animator1 = ObjectAnimator.ofFloat(puzzleView, View.ALPHA, 1f, 0f)
                    .setDuration(puzzleAnimationDuration)
                // After the fade-out puzzleView is GONE, so it takes no touches or layout space
                // until resetPuzzleViews.
                animator1.addListener(HideOnEndListener(puzzleView))

                val animator2 = ObjectAnimator.ofFloat(finalView, View.ALPHA, 0f, 1f)
                    .setDuration(finalPuzzleAnimationDuration)
                // finalView stays GONE during the 1500 ms fade-out, because it is made visible
                // only when animator2 starts.
                animator2.addListener(ShowOnStartListener(finalView))

                val animators = arrayOf(animator1, animator2)

                playSequentially(*animators)
            }.start()

            // Confetti is timed by postDelayed, not by the animator set. It starts at 1500 ms, as
            // the fade-out ends, and runs alongside the 300 ms fade-in. Cancelling the set does
            // not stop it.
            puzzleView.postDelayed({
                launchConfetti(celebratingView, onCompleted)
            }, puzzleAnimationDuration)
        }

        /**
         * Undoes playSolveSequence, which leaves puzzleView GONE at alpha 0. The alpha of
         * finalView is left as is because ShowOnStartListener zeroes it on the next run.
         */
        fun resetPuzzleViews(puzzleView: View, finalView: View) {
            puzzleView.apply {
                visibility = View.VISIBLE
                alpha = 1f
            }
            finalView.visibility = View.GONE
        }

        /** hides the view at the end of the animation. */
        private class HideOnEndListener(private val view: View) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            /**
             * Android also calls onAnimationEnd after a cancel, so a cancelled fade still hides
             * the view.
             */
            override fun onAnimationEnd(animation: Animator) { view.visibility = View.GONE }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }

        /** shows the view, fully transparent, at the start of the animation. */
        private class ShowOnStartListener(private val view: View) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                view.apply {
                    // Alpha is zeroed before the view becomes visible, so finalView never shows at
                    // full opacity for a frame.
                    alpha = 0f
                    visibility = View.VISIBLE
                }
            }
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }
    }

}
