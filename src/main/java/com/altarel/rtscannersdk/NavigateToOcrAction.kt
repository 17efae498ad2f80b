/*
 * Moves from the preview screen to text detection, passing the photo URI as the navigation
 * argument.
 */
package com.altarel.rtscannersdk

import androidx.navigation.Navigation
import com.altarel.rtscannersdk.ui.PreviewFragment
import app.scanner.NavDestinations
import app.scanner.PreviewToTextDetectionDirections

internal class NavigateToOcrAction(private val fragment: PreviewFragment, private val photoUri: String) {
    fun navigate() {
        // The controller is found through the fragment's activity, so navigate() must run while
        // the fragment is attached; requireActivity throws otherwise.
        val navController = Navigation.findNavController(fragment.requireActivity(), NavDestinations.navHostFragment)
        val action = PreviewToTextDetectionDirections(photoUri)
        navController.navigate(action)
    }
}
