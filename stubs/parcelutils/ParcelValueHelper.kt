// Stands in for the IMG.LY PhotoEditor SDK's ParcelValueHelper (parcelutils), which is not served: writes and
// reads one settings value by its class.
package parcelutils

import android.os.Parcel

object ParcelValueHelper {

    /** Interfaces and abstract collection types resolve to the collection the settings use for them. */
    @JvmStatic
    fun resolveInstanceClass(type: Class<*>): Class<*> = when {
        !type.isInterface && !java.lang.reflect.Modifier.isAbstract(type.modifiers) -> type
        Set::class.java.isAssignableFrom(type) -> LinkedHashSet::class.java
        else -> ArrayList::class.java
    }

    @JvmStatic
    fun writeValue(dest: Parcel, value: Any?, type: Class<*>?) {
        if (type == null) return
        if (value is Collection<*>) dest.writeValue(ArrayList(value)) else dest.writeValue(value)
    }

    @JvmStatic
    fun readValue(parcel: Parcel, type: Class<*>?): Any? {
        if (type == null) return null
        return parcel.readValue(type.classLoader ?: ParcelValueHelper::class.java.classLoader)
    }
}
