package app.securelink

import android.app.Activity
import androidx.core.app.h2_2

class SecureLinkSharer {
    fun shareLink(activity: Activity?, link: String) {
        // A null activity makes this call a no-op.
        if (activity != null) {
            h2_2.c(activity)
                .f("text/plain")
                .e(link)
                .g()
        }
    }
}
