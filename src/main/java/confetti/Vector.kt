/*
 * Mutable 2D float vector; both additions update its own x and y.
 */
package confetti

data class Vector(var x: Float = 0f, var y: Float = 0f) {
    operator fun plusAssign(v: Vector) {
        x += v.x
        y += v.y
    }
    fun addScaled(v: Vector, scale: Float) {
        x += v.x * scale
        y += v.y * scale
    }
}
