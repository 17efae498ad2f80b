package confetti

import android.content.res.Resources

/**
 * Describes the size of confetti pieces.
 *
 * @param sizeInDp the size of the confetti in dp.
 * @param mass the mass of the confetti pieces; must not be 0.
 */
data class Size(val sizeInDp: Int, val mass: Float = 5f) {
    /** Size in pixels. */
    val sizeInPx: Float
        get() {
            // Read on each access, not cached: 10 dp at density 2.0 gives 20 px.
            return sizeInDp * Resources.getSystem().displayMetrics.density
        }

    /** Throws [IllegalArgumentException] if the mass is 0. */
    init {
        // A zero mass is rejected when the Size is built.
        require(mass != 0f) { "mass=$mass must be != 0" }
    }
}
