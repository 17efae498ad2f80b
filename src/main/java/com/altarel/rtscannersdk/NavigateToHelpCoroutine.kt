/*
 * Opens the help screen by firing the help action on the controller found under the scanner
 * destination id.
 */
package com.altarel.rtscannersdk

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.Navigation
import app.scanner.NavDestinations
import com.altarel.rtscannersdk.ui.ScannerFragment

fun ScannerFragment.navigateToHelp() {
    val activity = requireActivity()
    val controller = Navigation.findNavController(activity, NavDestinations.scannerDestination)
    // ActionOnlyNavDirections carries the action id with no arguments.
    controller.navigate(ActionOnlyNavDirections(NavDestinations.toHelpAction))
}
