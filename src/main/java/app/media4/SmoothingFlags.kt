/*
 * Records whether waypoint position, scale and rotation are each smoothed; the one-argument
 * constructor sets all three alike. Positional callers must follow the order position, scale,
 * rotation.
 */
package app.media4

class SmoothingFlags(
    private val smoothPos: Boolean,
    private val smoothScale: Boolean,
    private val smoothRotation: Boolean
) {
    constructor(allSmooth: Boolean) : this(allSmooth, allSmooth, allSmooth)

    fun isSmoothPosition() = smoothPos
    fun isSmoothRotation() = smoothRotation
    fun isSmoothScale() = smoothScale
}
