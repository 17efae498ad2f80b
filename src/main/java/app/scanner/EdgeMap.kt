/*
 * Holds a flat edge array for a width-by-height image and rejects, at construction, a size
 * mismatch or non-positive dimensions.
 */
package app.scanner

class EdgeMap(
    val edges: IntArray,
    val width: Int,
    val height: Int
) {

    init {
        require(edges.size == width * height) { "Edges array has incorrect size ${edges.size}. Expected: $width x $height" }
        require(width > 0) { "Image width must be greater than 0, but was $width" }
        require(height > 0) { "Image height must be greater than 0, but was $height" }
    }
}
