// Stands in for the IMG.LY PhotoEditor SDK's SafeSupplier utility (imported as ip.SafeSupplier), which is not
// served: reads values whose classes may be absent from the build (optional editor modules) without failing.
package ip

import kotlin.reflect.KClass

object SafeSupplier {

  /** Loads the class; throws NoClassDefFoundError when its module is not in the build. */
  @JvmStatic
  fun requireClass(kClass: KClass<*>) {
    kClass.java.name
  }

  /** The supplier's value, or null when a class it needs is absent. */
  @JvmStatic
  fun <T> getOrNull(supplier: () -> T?): T? = try {
    supplier()
  } catch (e: NoClassDefFoundError) {
    null
  }

  /** The value, or the fallback's when the value is null (the value again when the fallback's class is absent). */
  @JvmStatic
  fun <T> orFallback(value: T, fallback: () -> T): T = value ?: try {
    fallback()
  } catch (e: NoClassDefFoundError) {
    value
  }
}
