package crouton

import android.app.Activity
import com.gallavio.client.ui.CroutonContent
import vl.b_2

/**
 * createCrouton builds a crouton without showing it. show and hide act on the given activity.
 */
interface CroutonApi {
    fun show(croutonContent: CroutonContent, activity: Activity)
    fun hide(activity: Activity)
    fun createCrouton(croutonContent: CroutonContent, activity: Activity): b_2
}
