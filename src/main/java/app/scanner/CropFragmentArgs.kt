/*
 * Carries the two string URIs for the crop screen and rebuilds them from a navigation Bundle.
 * fromBundle requires both keys, and a missing key or a null value throws IllegalArgumentException
 * instead of using a default.
 */
package app.scanner

import android.os.Bundle
import androidx.navigation.NavArgs

data class CropFragmentArgs(val photoUri: String, val saveToFileUri: String): NavArgs {

	companion object {
		@JvmStatic
		fun fromBundle(bundle: Bundle): CropFragmentArgs {
			bundle.setClassLoader(CropFragmentArgs::class.java.classLoader)

			val photoUri: String

			// containsKey separates an absent key from one stored as null, so each case gets its
			// own error message.
			if (bundle.containsKey("photoUri")) {
				photoUri = bundle.getString("photoUri") ?: throw IllegalArgumentException("Argument \"photoUri\" is marked as non-null but was passed a null value.")
			} else throw IllegalArgumentException("Required argument \"photoUri\" is missing and does not have an android:defaultValue")

			val saveToFileUri: String

			if (bundle.containsKey("saveToFileUri")) {
				saveToFileUri = bundle.getString("saveToFileUri") ?: throw IllegalArgumentException("Argument \"saveToFileUri\" is marked as non-null but was passed a null value.")
			} else throw IllegalArgumentException("Required argument \"saveToFileUri\" is missing and does not have an android:defaultValue")

			return CropFragmentArgs(
				photoUri = photoUri,
				saveToFileUri = saveToFileUri
			)
		}
	}
}
