// Stands in for the IMG.LY SDK's RemoteConfig delegate (ly.img.android.pesdk.utils), which is not served: a
// property made by its initializer on first read, and replaceable.
package ly.img.android.pesdk.utils

import kotlin.reflect.KProperty

class RemoteConfig<T>(private val initializer: () -> T) {
  private var value: Any? = UNSET

  @Suppress("UNCHECKED_CAST")
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    if (value === UNSET) value = initializer()
    return value as T
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
  }

  private object UNSET
}
