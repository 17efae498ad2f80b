// Stands in for the IMG.LY PhotoEditor SDK's ClassArrayUtils (ly.img.android.pesdk.utils), which is not served:
// the member the trim slider calls, a colour resource resolved against a theme.
package ly.img.android.pesdk.utils

import android.content.Context
import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat

object ClassArrayUtils {
    @JvmStatic
    fun resolveColor(context: Context, colorRes: Int, theme: Resources.Theme?): Int =
        ResourcesCompat.getColor(context.resources, colorRes, theme)

    /** The classes in [source] (nested arrays flattened) that are [type] or its subclasses. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> recursiveClassArrayLoad(source: Array<*>, type: Class<T>): Array<Class<out T>> {
        val out = ArrayList<Class<out T>>()
        fun add(items: Array<*>) {
            for (item in items) when (item) {
                is Array<*> -> add(item)
                is Class<*> -> if (type.isAssignableFrom(item)) out.add(item as Class<out T>)
            }
        }
        add(source)
        val array = java.lang.reflect.Array.newInstance(Class::class.java, out.size) as Array<Class<out T>>
        out.forEachIndexed { i, c -> array[i] = c }
        return array
    }

    @JvmStatic
    fun <T : Any> recursiveClassArrayLoad(source: Array<*>, type: kotlin.reflect.KClass<T>): Array<Class<out T>> =
        recursiveClassArrayLoad(source, type.java)
}
