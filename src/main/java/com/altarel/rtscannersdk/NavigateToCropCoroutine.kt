/*
 * Moves from the scanner screen to the crop screen, passing the photo and output file URIs as
 * strings in ScannerToCropArgs.
 */
package com.altarel.rtscannersdk

import android.net.Uri
import androidx.navigation.Navigation
import app.scanner.NavDestinations
import app.scanner.ScannerToCropArgs
import com.altarel.rtscannersdk.ui.ScannerFragment

fun ScannerFragment.navigateToCrop(
    scanUri: Uri,
    saveToFileUri: Uri,
) {
    // requireActivity throws if the fragment is not attached.
    val activity = requireActivity()
    Navigation.findNavController(activity, NavDestinations.scannerDestination).navigate(
        ScannerToCropArgs(
            photoUri = scanUri.toString(),
            saveToFileUri = saveToFileUri.toString(),
        )
    )
}
