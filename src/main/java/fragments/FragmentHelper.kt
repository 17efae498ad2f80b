package fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Puts a screen's fragment into its container view.
 */
object FragmentHelper {
    fun addFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
        fragmentManager.beginTransaction().add(containerId, fragment).commit()
    }
}
