package grid

import app.localization.MessageResolver
import com.gallavio.ui.GridLayoutInfo
import kotlin.math.abs

/**
 * Picks a [GridLayoutInfo] by column count or by its localized label, and lists the localized
 * labels in the order of the layouts.
 */
object GridLayoutHelper {

    /** The layout with the given number of columns, or with the nearest number. */
    @JvmStatic
    fun fromColumnCount(column: Int): GridLayoutInfo =
        GridLayoutInfo.values().minByOrNull { abs(it.column - column) } ?: GridLayoutInfo.MEDIUM

    @JvmStatic
    fun getLabels(localization: MessageResolver): Array<String> =
        GridLayoutInfo.values().map { localization.getString(it.label) }.toTypedArray()

    /** The layout whose localized label is [label], or null if none has it. */
    @JvmStatic
    fun fromLabel(label: String, localization: MessageResolver): GridLayoutInfo? =
        GridLayoutInfo.values().firstOrNull { localization.getString(it.label) == label }
}
