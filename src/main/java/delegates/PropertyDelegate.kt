package delegates

import kotlin.reflect.KProperty

/**
 * A value made by [initializer] on first read and kept from then on. Made for one thread (the
 * renderer's), so there is no locking.
 */
open class PropertyDelegate<V>(private val initializer: () -> V) : ReadDelegate<Any?, V> {
    private var initialized = false
    private var value: V? = null

    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): V {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        return value as V
    }
}

/** The same first-read value without locking, under the name the layer combiner uses. */
class LazyFast<V>(initializer: () -> V) : PropertyDelegate<V>(initializer)
