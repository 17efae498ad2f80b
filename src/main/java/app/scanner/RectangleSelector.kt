package app.scanner

/**
 * Held by PhotoScanner; detectScanRectangle picks the best candidate itself, so no member is
 * called on it.
 */
class RectangleSelector
