// Stands in for the IMG.LY PhotoEditor SDK's export-start broadcast helper (imported as broadcast.ResultBroadcast),
// which is not served: in broadcast mode tells the receiver that export started, with the source and settings.
package broadcast

import android.app.Activity
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object ResultBroadcast {

  /** Sends an EXPORT_STARTED result to the action [sourceUri], guarded by the permission [destinationUri]. */
  @JvmStatic
  fun send(activity: Activity, stateHandler: StateHandler, sourceUri: String?, destinationUri: String?) {
    if (sourceUri == null) return
    val result = EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_STARTED)
    result.setProduct(stateHandler.product)
    result.setSourceUri(stateHandler[LoadSettings::class].source)
    result.setSettingsList(stateHandler.createSettingsListDump())
    val intent = result.toIntent()
    intent.action = sourceUri
    activity.sendBroadcast(intent, destinationUri)
  }
}
