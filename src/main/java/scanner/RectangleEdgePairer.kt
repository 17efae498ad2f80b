package scanner

/**
 * Held by PhotoScanner; detectScanRectangle pairs the opposite edges itself, so no member is
 * called on it.
 */
class RectangleEdgePairer
