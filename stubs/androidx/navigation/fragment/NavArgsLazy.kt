// Stand-in for androidx.navigation.fragment (served by Maven Central but not wired in yet): a destination's arguments,
// made once from the fragment's arguments through the NavArgs class's static fromBundle(Bundle).
package androidx.navigation.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavArgs
import kotlin.reflect.KClass

class NavArgsLazy<Args : NavArgs>(
    private val navArgsClass: KClass<Args>,
    private val argumentProducer: () -> Bundle
) : Lazy<Args> {
    private var cached: Args? = null

    override val value: Args
        get() = cached ?: run {
            val method = navArgsClass.java.getMethod("fromBundle", Bundle::class.java)
            @Suppress("UNCHECKED_CAST")
            (method.invoke(null, argumentProducer()) as Args).also { cached = it }
        }

    override fun isInitialized() = cached != null
}

inline fun <reified Args : NavArgs> Fragment.navArgs(): NavArgsLazy<Args> = NavArgsLazy(Args::class) {
    arguments ?: throw IllegalStateException("Fragment $this has null arguments")
}
