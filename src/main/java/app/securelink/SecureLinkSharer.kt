/*
 * Passes a link to the system share chooser as plain text through ShareCompat.
 */
package app.securelink

import android.app.Activity
import androidx.core.app.ShareCompat

class SecureLinkSharer {
    fun shareLink(activity: Activity?, link: String) {
        // With no activity the call does nothing.
        if (activity != null) {
            ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(link)
                .startChooser()
        }
    }
}
