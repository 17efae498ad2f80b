/*
 * Pairs each setting value with an Android string resource id in resId, grouped by prefix into
 * three bandwidth saver modes and four feature visibility states.
 */
package com.gallavio.analytics.constants

import analytics.R

enum class AppInfoValue(val resId: Int) {
    BANDWIDTH_SAVER_STATUS_OFF(R.string.off),
    BANDWIDTH_SAVER_STATUS_WIFI_LARGE_ITEMS(R.string.wifi_large_items),
    BANDWIDTH_SAVER_STATUS_WIFI_ONLY(R.string.wifi_only),
    FEATURE_VISIBILITY_HIDDEN(R.string.hidden),
    FEATURE_VISIBILITY_VISIBLE_TO_OPT_IN(R.string.visible_to_opt_in),
    FEATURE_VISIBILITY_VISIBLE_AND_ACTIVATING(R.string.visible_and_activating),
    FEATURE_VISIBILITY_VISIBLE_AND_ACTIVATED(R.string.visible_and_activated)
}
