/*
 * Describes navigation from the preview screen to text detection, passing the photo URI string
 * under the key photoUri in a fresh Bundle.
 */
package app.scanner

import android.os.Bundle
import androidx.navigation.NavDirections

data class PreviewToTextDetectionDirections(val photoUri: String) : NavDirections {
	override val actionId = R.id.action_previewFragment_to_textDetectionFragment

	override val arguments get() = Bundle().apply {
		putString("photoUri", this@PreviewToTextDetectionDirections.photoUri)
	}

	override fun toString() = "ActionPreviewFragmentToTextDetectionFragment(photoUri=$photoUri)"
}
