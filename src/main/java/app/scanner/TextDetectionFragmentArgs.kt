/*
 * Reads the required photoUri navigation argument from a Bundle. The bundle's class loader is set
 * before reading. A missing key or a null value throws IllegalArgumentException, so a returned
 * instance always holds a non-null string.
 */
package app.scanner

import android.os.Bundle

data class TextDetectionFragmentArgs(val photoUri: String): androidx.navigation.NavArgs {
    companion object {
        // Static function
        @JvmStatic // Allows use of from companion object like static call in Java
        fun fromBundle(bundle: Bundle): TextDetectionFragmentArgs {
            bundle.classLoader = TextDetectionFragmentArgs::class.java.classLoader
            val photoUri : String?
            if (bundle.containsKey("photoUri")) {
                photoUri = bundle.getString("photoUri")
                if (photoUri == null) {
                    throw IllegalArgumentException("Argument \"photoUri\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"photoUri\" is missing and does not have an android:defaultValue")
            }

            return TextDetectionFragmentArgs(photoUri)
        }
    }

}
