/*
 * Finds the navigation controller of the nav host fragment in the permissions fragment's activity
 * and moves to the camera destination with an argument-less action.
 */
package com.altarel.rtscannersdk

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.Navigation

import app.scanner.NavDestinations

import com.altarel.rtscannersdk.ui.FragmentPermissions

/**
 * An action that navigates to the camera screen.
 */
class NavigateToCameraAction(
    private val permissions: FragmentPermissions,
) {
    fun run() {
        Navigation.findNavController(
            permissions.requireActivity(),
            NavDestinations.navHostFragment
        ).navigate(ActionOnlyNavDirections(NavDestinations.actionToCamera))
    }
}
