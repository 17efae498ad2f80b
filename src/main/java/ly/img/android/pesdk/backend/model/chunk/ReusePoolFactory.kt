package ly.img.android.pesdk.backend.model.chunk

/**
 * Creates the empty backing array that holds the items kept for reuse.
 *
 * @param[maxReuseCount] the maximum stored copies for reuse
 */
internal class ReusePoolFactory<T>(
    private val maxReuseCount: Int
) : () -> Array<T?> {
    /**
     * The cast is unchecked, and each call returns a new array of maxReuseCount nulls.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = arrayOfNulls<Any?>(maxReuseCount) as Array<T?>
}
