/*
 * Runs the scan flow from the UI. showScanTypeChooser lets the user pick photo or document and
 * passes the pick to a launcher whose input is PhotoScannerOptions. handleResult takes the
 * returned PhotoScanResult, tracks an analytics event and exports the files. The companion object
 * keeps no state.
 */
package app.collage

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import analytics.AnalyticsManager
import app.dialog.DialogHelper
import app.display.BaseScreen
import app.media.export.PhotoScanExporter
import app.story.ActivityPlaybackHost
import java.util.Optional
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.montage.PhotoScannerOptions

class PhotoScanner {

    companion object {

        @JvmStatic
        val isAvailable: Boolean
            get() = true

        @JvmStatic
        fun handleResult(result: PhotoScanResult, activity: Activity) {
            // Canceled is checked first, so a result flagged both canceled and ok counts only as a
            // cancel, and a result that is neither is dropped with no event and no save.
            if (result.isCanceled) {
                AnalyticsManager.monitor.trackEvent(Event.PHOTO_SCAN_CANCEL)
            } else if (result.isOk) {
                AnalyticsManager.monitor.trackEvent(Event.PHOTO_SCAN_SAVE)
                PhotoScanExporter(result.type)
                    .saveScanResults(result, Optional.of(ActivityPlaybackHost(activity)))
            }
        }

        @JvmStatic
        fun showScanTypeChooser(
            dialogManager: DialogHelper,
            screen: BaseScreen,
            launcher: ActivityResultLauncher<PhotoScannerOptions>
        ) {
            val localization = Controller.getInstance().storage
            // The item order fixes the index the callback receives: 0 is photo and 1 is document.
            val dialogItems = arrayOf<CharSequence>(
                localization.getString("scan_type_photo"),
                localization.getString("scan_type_document")
            )
            dialogManager.showListDialog(screen, null, dialogItems) {
                // This is tracked for every pick before launching, so an index other than 0 or 1
                // still counts as an open but launches nothing.
                AnalyticsManager.monitor.trackEvent(Event.PHOTO_SCAN_OPEN)
                when (it) {
                    0 -> launcher.launch(PhotoScannerOptions.PHOTO)
                    1 -> launcher.launch(PhotoScannerOptions.DOCUMENT)
                }
            }
        }
    }
}
