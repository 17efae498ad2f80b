package scanner

/** Texts of the dialog that asks before a scan session with pages is discarded. */
object DialogStrings {
    val TITLE = R.string.rts_scanner_discard_title
    val MESSAGE = R.string.rts_scanner_discard_message
    val POSITIVE = R.string.rts_scanner_discard
    val NEGATIVE = R.string.rts_scanner_keep
}

/** Texts of the save dialog of the scan preview. */
object ScannerStrings {
    val DIALOG_TITLE = R.string.rts_scanner_save_title
    val OPTION_PDF = R.string.rts_scanner_save_pdf
    val OPTION_JPG = R.string.rts_scanner_save_jpg
}

/** Icons of the capture button. */
object ScannerDrawables {
    val ICON_CAPTURE = R.drawable.rts_ic_capture
    val ICON_WAITING = R.drawable.rts_ic_waiting
}
