// Stand-in for androidx.navigation (navigation-runtime/-fragment are served by Maven Central but not wired in yet): the
// members that the document scanner calls. An action's id and the arguments it carries.
package androidx.navigation

import android.os.Bundle

interface NavDirections {
    val actionId: Int
    val arguments: Bundle
}

/** Arguments of a destination, read back through a static fromBundle(Bundle). */
interface NavArgs

data class ActionOnlyNavDirections(override val actionId: Int) : NavDirections {
    override val arguments: Bundle
        get() = Bundle()
}

class NavOptions internal constructor(val popUpToId: Int, val isPopUpToInclusive: Boolean) {
    class Builder {
        private var popUpToId = 0
        private var inclusive = false

        fun setPopUpTo(destinationId: Int, inclusive: Boolean): Builder {
            popUpToId = destinationId
            this.inclusive = inclusive
            return this
        }

        fun build() = NavOptions(popUpToId, inclusive)
    }
}
