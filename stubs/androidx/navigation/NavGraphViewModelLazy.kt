// Stand-in for androidx.navigation (navigation-fragment-ktx; served by Maven Central but not wired in yet): view models
// shared by the destinations of one graph. They live in the graph's NavHostFragment, so they last
// as long as the graph is shown and get a SavedStateHandle from the host.
package androidx.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.navigation.fragment.NavHostFragment

inline fun <reified VM : ViewModel> Fragment.navGraphViewModels(navGraphId: Int): Lazy<VM> {
    val host by lazy { navGraphHost(this, navGraphId) }
    return ViewModelLazy(
        VM::class,
        { host.viewModelStore },
        { host.defaultViewModelProviderFactory },
        { host.defaultViewModelCreationExtras }
    )
}

fun navGraphHost(fragment: Fragment, navGraphId: Int): NavHostFragment {
    var f: Fragment? = fragment
    while (f != null) {
        if (f is NavHostFragment && (navGraphId == 0 || f.navController.graph?.id == navGraphId)) return f
        f = f.parentFragment
    }
    throw IllegalArgumentException("No destination with ID $navGraphId is on the NavController's back stack")
}
