/*
 * Adds setValue to the read contract, so implementations can back delegated var properties.
 */
package delegates

import kotlin.reflect.KProperty

interface ReadWriteDelegate<in T, V> : ReadDelegate<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V
    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
