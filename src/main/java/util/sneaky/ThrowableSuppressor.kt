/*
 * Overridable hooks for attaching one exception to another as suppressed, and for supplying a
 * Random. Throwable's methods are looked up by reflection once, when the nested object is first
 * used. If no matching addSuppressed method is found, addSuppressedSafely does nothing.
 */
package util.sneaky

import java.lang.reflect.Method
import kotlin.random.Random

open class ThrowableSuppressor {

    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandom(): Random = Random.Default

    // Throwable's suppression methods, resolved by reflection
    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
        }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "getSuppressed"
        }
    }

}
