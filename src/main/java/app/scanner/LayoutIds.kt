package app.scanner

import com.ethiotelecom.androidsync.R

/**
 * Layouts of the scanner screens.
 */
object LayoutIds {
    val scannerActivity = R.layout.rts_scanner_activity
}
