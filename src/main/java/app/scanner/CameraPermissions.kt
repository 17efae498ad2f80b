/*
 * Lists the runtime permissions the scanner needs: only camera access.
 */
package app.scanner

object CameraPermissions {
	val REQUIRED_PERMISSIONS = arrayOf("android.permission.CAMERA")
}
