/*
 * Keeps a property value behind Kotlin's delegation operators and lets subclasses veto or react to
 * each write.
 */
package delegates

import kotlin.reflect.KProperty

abstract class ObservableDelegate<V>(initialValue: V) : ReadWriteDelegate<Any?, V> {
    private var value: V = initialValue

    override operator fun getValue(thisRef: Any?, property: KProperty<*>): V = value

    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value
        // A veto keeps the old value and skips onChanged; otherwise onChanged runs after the
        // store, so reads there see the new value.
        if (!shouldChange(property, oldValue, value)) return

        this.value = value
        onChanged(property, oldValue, value)
    }

    protected open fun shouldChange(property: KProperty<*>, oldValue: V, newValue: V) = true
    protected open fun onChanged(property: KProperty<*>, oldValue: V, newValue: V) {}
}
