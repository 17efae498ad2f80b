/*
 * Carries the Uris of saved images together with an optional error.
 */
package com.altarel.realtimes

import android.net.Uri

class SavedImagesResult(
    val savedImages: List<Uri>,
    val error: Exception?
)
