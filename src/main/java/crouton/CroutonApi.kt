/*
 * Contract for showing, hiding and building croutons for a CroutonContent in an Activity.
 */
package crouton

import android.app.Activity
import com.gallavio.client.ui.CroutonContent
import de.keyboardsurfer.android.widget.crouton.Crouton

interface CroutonApi {
    fun show(croutonContent: CroutonContent, activity: Activity)
    fun hide(activity: Activity)
    fun createCrouton(croutonContent: CroutonContent, activity: Activity): Crouton
}
