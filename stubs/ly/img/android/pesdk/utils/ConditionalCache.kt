// Stands in for the IMG.LY SDK's ConditionalCache (ly.img.android.pesdk.utils), which is not served: one cached value
// (e.g. a sample buffer) that the user keeps while its condition says it is still valid and replaces otherwise.
package ly.img.android.pesdk.utils

class ConditionalCache<T> {

    /** Whether the cached value may be used again, set by the user before each use. */
    inner class Condition {
        var isValid = false
        var sameLength: Boolean
            get() = isValid
            set(value) {
                isValid = value
            }
        val parent: ConditionalCache<T> get() = this@ConditionalCache
        val cache: ConditionalCache<T> get() = this@ConditionalCache
    }

    val condition = Condition()

    var value: T? = null

    var cache: T?
        get() = value
        set(value) {
            this.value = value
        }

    /** Drops [item] when it is the cached value. */
    fun destroy(item: T) {
        if (value === item) value = null
    }

    fun onRemove(item: T) = destroy(item)

    fun clear() {
        value = null
        condition.isValid = false
    }
}
