/*
 * Navigates from the scanner fragment's activity to the permissions destination. If finding the
 * nav controller or navigating throws, it logs the failure and finishes the fragment with result
 * code 2.
 */
package com.altarel.rtscannersdk

import android.util.Log
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.Navigation
import com.altarel.rtscannersdk.ui.ScannerFragment
import app.scanner.NavDestinations

internal class NavigatePermissionsContinuation(private val fragment: ScannerFragment) {

    suspend fun navigateToPermissions() {
        try {
            Navigation.findNavController(fragment.requireActivity(), NavDestinations.nav_host_fragment)
                    .navigate(ActionOnlyNavDirections(NavDestinations.action_to_permissions))
        } catch (ex: Exception) {
            Log.e("RT-SCANNER", "Scanner fragment failed to get permissions")
            fragment.setEditingResultAndFinish(2)
        }
    }
}
