/*
 * Gives the crop fragment a null result, then navigates to the preview screen.
 */
package com.altarel.rtscannersdk

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.altarel.rtscannersdk.ui.CropFragment
import app.scanner.NavDestinations

class CropNavigateToPreviewLambda(private val fragment: CropFragment) {

    suspend fun run() {
        fragment.setResult(null)

        // Pops the back stack to the pop-up destination but keeps it, since inclusive is false,
        // before showing preview.
        fragment.findNavController().navigate(
            ActionOnlyNavDirections(NavDestinations.action_crop_to_preview),
            NavOptions.Builder().setPopUpTo(NavDestinations.pop_up_destination, false).build(),
        )
    }
}
