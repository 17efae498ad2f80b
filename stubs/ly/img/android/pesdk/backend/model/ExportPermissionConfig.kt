// Stands in for the IMG.LY SDK's ExportPermissionConfig (ly.img.android.pesdk.backend.model), which is not served:
// whether the editor asks for storage permission before it exports.
package ly.img.android.pesdk.backend.model

object ExportPermissionConfig {
  /** Set by the app when its export target needs the storage permission; off by default. */
  @JvmStatic
  var storagePermissionRequired = false

  @JvmStatic
  fun requiresStoragePermission(): Boolean = storagePermissionRequired
}
