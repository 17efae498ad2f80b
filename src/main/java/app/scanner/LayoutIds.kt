package app.scanner

import com.ethiotelecom.androidsync.R

/**
 * Layouts of the scanner screens.
 */
object LayoutIds {
    val textDetectionActivity = R.layout.rts_text_detection_activity
    val scannerActivity = R.layout.rts_scanner_activity
}
