// Stand-in for androidx.navigation (served by Maven Central but not wired in yet): the controller of one NavHostFragment.
// It keeps the back stack of destinations and shows the top one in the host's container through
// the host's child FragmentManager, each step after the first on the FragmentManager's back stack.
package androidx.navigation

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import java.util.WeakHashMap

class NavController internal constructor(private val host: NavHostFragment, val graph: NavGraph?) {

    private class Entry(val destination: NavDestination, val arguments: Bundle?)

    private val backStack = ArrayList<Entry>()

    val currentDestination: NavDestination?
        get() = backStack.lastOrNull()?.destination

    /** Shows the start destination, if the graph names one. */
    internal fun start(arguments: Bundle?) {
        val start = graph?.destinations?.get(graph.startDestinationId) ?: return
        show(Entry(start, arguments), false)
    }

    fun navigate(directions: NavDirections) = navigate(directions.actionId, directions.arguments, null)

    fun navigate(directions: NavDirections, navOptions: NavOptions?) =
        navigate(directions.actionId, directions.arguments, navOptions)

    @JvmOverloads
    fun navigate(resId: Int, args: Bundle? = null, navOptions: NavOptions? = null) {
        val graph = graph ?: throw IllegalStateException("Call setGraph() before calling navigate()")
        val action = currentDestination?.actions?.get(resId) ?: graph.actions[resId]
        val destinationId = action?.destinationId ?: resId
        val popUpToId = navOptions?.popUpToId ?: action?.popUpToId ?: 0
        val inclusive = navOptions?.isPopUpToInclusive ?: action?.popUpToInclusive ?: false
        if (popUpToId != 0) popUpTo(popUpToId, inclusive)
        if (destinationId == 0) return
        val destination = graph.destinations[destinationId]
            ?: throw IllegalArgumentException(
                "Navigation action/destination " + host.resources.getResourceName(resId) +
                    " cannot be found from the current destination " + currentDestination?.className
            )
        val merged = Bundle()
        args?.let { merged.putAll(it) }
        show(Entry(destination, merged), backStack.isNotEmpty())
    }

    fun popBackStack(): Boolean {
        if (backStack.size <= 1) return false
        backStack.removeAt(backStack.size - 1)
        host.childFragmentManager.popBackStack()
        return true
    }

    fun popBackStack(destinationId: Int, inclusive: Boolean): Boolean = popUpTo(destinationId, inclusive)

    /** Goes one destination up; false when the start destination is already shown. */
    fun navigateUp(): Boolean = popBackStack()

    private fun popUpTo(destinationId: Int, inclusive: Boolean): Boolean {
        val index = backStack.indexOfLast { it.destination.id == destinationId }
        if (index < 0) return false
        val keep = if (inclusive) index else index + 1
        var popped = false
        while (backStack.size > keep) {
            backStack.removeAt(backStack.size - 1)
            // Every entry but the first is on the FragmentManager's back stack.
            if (backStack.isNotEmpty()) host.childFragmentManager.popBackStack()
            popped = true
        }
        return popped
    }

    private fun show(entry: Entry, addToBackStack: Boolean) {
        val fragment = host.childFragmentManager.fragmentFactory
            .instantiate(host.requireContext().classLoader, entry.destination.className)
        fragment.arguments = entry.arguments
        val transaction = host.childFragmentManager.beginTransaction()
            .replace(host.containerId, fragment)
            .setPrimaryNavigationFragment(fragment)
            .setReorderingAllowed(true)
        if (addToBackStack) transaction.addToBackStack(entry.destination.id.toString())
        transaction.commit()
        backStack.add(entry)
    }

    internal companion object {
        /** The controller of each host view, and of the container that the host sits in. */
        val byView = WeakHashMap<View, NavController>()

        fun findFrom(view: View?): NavController? {
            var v: View? = view
            while (v != null) {
                byView[v]?.let { return it }
                v = v.parent as? View
            }
            return null
        }
    }
}

object Navigation {
    @JvmStatic
    fun findNavController(activity: Activity, viewId: Int): NavController =
        NavController.findFrom(activity.findViewById(viewId))
            ?: throw IllegalArgumentException("Activity $activity does not have a NavController set on $viewId")

    @JvmStatic
    fun findNavController(view: View): NavController =
        NavController.findFrom(view) ?: throw IllegalStateException("View $view does not have a NavController set")
}
