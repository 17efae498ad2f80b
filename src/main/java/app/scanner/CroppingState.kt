/*
 * Immutable crop progress with an optional crop file path, defaulting to not started and no file.
 */
package app.scanner

import com.altarel.rtscannersdk.CropStatus

data class CroppingState(
    val progress: CropStatus = CropStatus.NOT_STARTED,
    val cropFile: String? = null
) {

}
