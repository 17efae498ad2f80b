/*
 * Crop-and-enhance stages published through cropState; DONE carries the saved result.
 */
package com.altarel.rtscannersdk

public enum class CropStatus {
    NOT_STARTED,
    CROPPING,
    CROPPING_EDGES,
    ENHANCING_PHOTO_1,
    ENHANCING_PHOTO_2,
    ENHANCING_PHOTO_3,
    ENHANCING_DOCUMENT,
    SAVING,
    DONE
}
