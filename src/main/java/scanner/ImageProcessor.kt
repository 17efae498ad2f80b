package scanner

/**
 * Held by PhotoScanner; the scan steps run through CannyEdgeDetector and RectangleCornerRefiner,
 * so no member is called on it.
 */
class ImageProcessor
