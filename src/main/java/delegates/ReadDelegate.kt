/*
 * Defines the read-only delegate contract Kotlin calls for `by` properties.
 */
package delegates

import kotlin.reflect.KProperty

interface ReadDelegate<in T, out V> {
    operator fun getValue(thisRef: T, property: KProperty<*>): V
}
