/*
 * Moves from the scanner screen to the preview screen when run.
 */
package com.altarel.rtscannersdk

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.Navigation
import com.altarel.rtscannersdk.ui.ScannerFragment
import app.scanner.NavDestinations

class ScannerNavigateToPreviewLambda(private val fragment: ScannerFragment) {

    suspend fun run() {
        // Looks up the controller from the activity's host view by id, not from the fragment
        // itself.
        Navigation.findNavController(fragment.requireActivity(), NavDestinations.rt_navigation_host_fragment)
            .navigate(
                ActionOnlyNavDirections(NavDestinations.action_scanner_to_preview)
            )
    }
}
