// Stands in for the IMG.LY PhotoEditor SDK's ClassArrayUtils (ly.img.android.pesdk.utils), which is not served:
// the member the trim slider calls, a colour resource resolved against a theme.
package ly.img.android.pesdk.utils

import android.content.Context
import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat

object ClassArrayUtils {
    @JvmStatic
    fun resolveColor(context: Context, colorRes: Int, theme: Resources.Theme?): Int =
        ResourcesCompat.getColor(context.resources, colorRes, theme)
}
