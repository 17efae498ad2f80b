/*
 * Contract for components that can bind themselves to a floating action button.
 */
package fab

import uk.co.markormesher.android_fab.FloatingActionButton

interface FabAttachable {

    fun attachToFloatingActionButton(fab: FloatingActionButton)
}
