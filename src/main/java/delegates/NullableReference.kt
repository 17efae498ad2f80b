package delegates

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * A property that holds its value weakly (for back references, such as a part to its settings);
 * it reads null once the value is gone or was never set.
 */
fun <V : Any> nullableReference(): ReadWriteDelegate<Any?, V?> = object : ReadWriteDelegate<Any?, V?> {
    private var reference: WeakReference<V>? = null

    override operator fun getValue(thisRef: Any?, property: KProperty<*>): V? = reference?.get()

    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: V?) {
        reference = value?.let { WeakReference(it) }
    }
}
