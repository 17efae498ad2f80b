// Stand-in for androidx.navigation.fragment (served by Maven Central but not wired in yet): the fragment that hosts a
// navigation graph. Placed in a layout with app:navGraph="@xml/..."; it shows the graph's start
// destination in its own container and serves its NavController to the fragments inside it and to
// the views of its container. Graph-scoped view models live in this host.
package androidx.navigation.fragment

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavController
import androidx.navigation.NavGraph

open class NavHostFragment : Fragment() {

    private var graphResId = 0
    private var controller: NavController? = null

    internal val containerId: Int
        get() = if (id != 0 && id != View.NO_ID) id else CONTAINER_ID

    val navController: NavController
        get() = controller ?: throw IllegalStateException("NavController is not available before onCreate()")

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        for (i in 0 until attrs.attributeCount) {
            if (attrs.getAttributeName(i) == "navGraph") graphResId = attrs.getAttributeResourceValue(i, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (graphResId == 0) graphResId = arguments?.getInt(KEY_GRAPH_ID) ?: 0
        val graph = if (graphResId != 0) NavGraph.inflate(requireContext(), graphResId) else null
        controller = NavController(this, graph)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            parentFragmentManager.beginTransaction().setPrimaryNavigationFragment(this).commit()
            navController.start(arguments)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentContainerView(inflater.context).apply { id = containerId }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        NavController.byView[view] = navController
        (view.parent as? View)?.let { NavController.byView[it] = navController }
    }

    companion object {
        private const val KEY_GRAPH_ID = "android-support-nav:fragment:graphId"
        private val CONTAINER_ID = View.generateViewId()

        @JvmStatic
        fun create(graphResId: Int): NavHostFragment =
            NavHostFragment().apply { arguments = Bundle().apply { putInt(KEY_GRAPH_ID, graphResId) } }

        @JvmStatic
        fun findNavController(fragment: Fragment): NavController {
            var f: Fragment? = fragment
            while (f != null) {
                if (f is NavHostFragment) return f.navController
                f = f.parentFragment
            }
            return NavController.findFrom(fragment.view)
                ?: throw IllegalStateException("Fragment $fragment does not have a NavController set")
        }
    }
}

fun Fragment.findNavController(): NavController = NavHostFragment.findNavController(this)
