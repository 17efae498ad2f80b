/*
 * Navigation directions from the scanner to the crop destination, carrying the photo URI and the
 * output file URI as strings.
 */
package app.scanner

import android.os.Bundle
import androidx.navigation.NavDirections

class ScannerToCropArgs(
  val photoUri: String, val saveToFileUri: String,
) : NavDirections {
  override val actionId: Int =
    NavDestinations.scannerToCropAction
  /**
   * A new Bundle is built on every read, with the keys photoUri and saveToFileUri.
   */
  override val arguments: Bundle
    get() {
      val result = Bundle()
      result.putString("photoUri", this.photoUri)
      result.putString("saveToFileUri", this.saveToFileUri)
      return result
    }

  /**
   * Equality and the hash both use only the two URIs, so instances holding the same strings
   * compare equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ScannerToCropArgs) return false
    if (this.photoUri != other.photoUri) return false
    if (this.saveToFileUri != other.saveToFileUri) return false
    return true
  }

  override fun hashCode(): Int {
    var result = photoUri.hashCode()
    result = 31 * result + saveToFileUri.hashCode()
    return result
  }

  override fun toString(): String =
    "ActionScannerFragmentToCropFragment(photoUri=${this.photoUri}, saveToFileUri=${this.saveToFileUri})"
}
