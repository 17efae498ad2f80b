/*
 * Sets the crop fragment's result to the given string, then pops one entry off the navigation back
 * stack.
 */
package com.altarel.rtscannersdk

import androidx.navigation.fragment.findNavController
import com.altarel.rtscannersdk.ui.CropFragment

class CropNavigateToScannerLambda(
    private val fragment: CropFragment,
    private val result: String,
) {

    suspend fun run() {
        fragment.setResult(result)

        fragment.findNavController().popBackStack()
    }
}
