/*
 * Converts a disabled flag into a visibility analytic value: true hides, false offers opt-in.
 */
package app.display

import com.gallavio.analytics.constants.AppInfoValue

object VisibilityMapper {
    @JvmStatic
    fun mapToVisibility(isDisabled: Boolean): AppInfoValue =
        if (isDisabled) AppInfoValue.FEATURE_VISIBILITY_HIDDEN
        else AppInfoValue.FEATURE_VISIBILITY_VISIBLE_TO_OPT_IN
}
