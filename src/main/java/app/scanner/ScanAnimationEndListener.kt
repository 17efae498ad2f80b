/*
 * Runs when the capture animation finishes. It shows either the page being rescanned or the first
 * page as the preview, hides the animation view, resets its scale and translation, and clears its
 * image. It then marks the fragment as no longer capturing. Each binding access throws if the
 * fragment has no binding.
 */
package app.scanner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import com.altarel.rtscannersdk.ui.ScannerFragment

internal class ScanAnimationEndListener(private val fragment: ScannerFragment) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val viewModel = fragment.viewModel
        val imageUri =
            if (viewModel.isRescan()) viewModel.pages[viewModel.getScanPageIndex()] else viewModel.pages.firstOrNull()
        fragment.setPreviewImage(imageUri)
        fragment.binding!!.imageScanAnimation.visibility = View.GONE
        fragment.binding!!.imageScanAnimation.scaleX = 1.0f
        fragment.binding!!.imageScanAnimation.scaleY = 1.0f
        fragment.binding!!.imageScanAnimation.translationY = 0f
        fragment.binding!!.imageScanAnimation.translationX = 0f
        fragment.binding!!.imageScanAnimation.setImageFromUri(null)
        fragment.changeCaptureState(ScannerFragment.CaptureState.NOT_CAPTURING)
    }
}
