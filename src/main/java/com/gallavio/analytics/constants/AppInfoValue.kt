package com.gallavio.analytics.constants

import analytics.ResourceIds

/**
 * Prefixes group these values; the type itself does not tie any value to an AppInfoKey.
 */
enum class AppInfoValue(val resId: Int) {
    BANDWIDTH_SAVER_STATUS_OFF(ResourceIds.off),
    BANDWIDTH_SAVER_STATUS_WIFI_LARGE_ITEMS(ResourceIds.wifi_large_items),
    BANDWIDTH_SAVER_STATUS_WIFI_ONLY(ResourceIds.wifi_only),
    FEATURE_VISIBILITY_HIDDEN(ResourceIds.hidden),
    FEATURE_VISIBILITY_VISIBLE_TO_OPT_IN(ResourceIds.visible_to_opt_in),
    FEATURE_VISIBILITY_VISIBLE_AND_ACTIVATING(ResourceIds.visible_and_activating),
    FEATURE_VISIBILITY_VISIBLE_AND_ACTIVATED(ResourceIds.visible_and_activated)
}
