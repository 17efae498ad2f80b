package ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.ethiotelecom.androidsync.R
import com.gallavio.util.ColorSpanUtils

/**
 * Styles the title of a menu item that leads to a premium feature hook (a feature the promoted
 * plan would activate): the whole title in the premium hook colour.
 */
object TitleStyler {

    @JvmStatic
    fun style(title: String, context: Context): CharSequence? =
        ColorSpanUtils.colorize(title, ContextCompat.getColor(context, R.color.premium_hook_title))
}
