package confetti

/**
 * Only fadeOut and timeToLive are var and can be changed after construction; the other options are
 * fixed.
 */
data class ConfettiConfig(
    /** True if the confetti should fade out at the end. */
    var fadeOut: Boolean = false,

    /** The time that the confetti should live for, in milliseconds. */
    var timeToLive: Long = 2000L,

    /** Whether the confetti should rotate. */
    val rotate: Boolean = true,

    /** Whether the confetti should accelerate. */
    val accelerate: Boolean = true,

    /** Delay in milliseconds. */
    val delay: Long = 0L,

    /** Whether particle speed is independent of screen density. */
    val speedDensityIndependent: Boolean = true,
)
