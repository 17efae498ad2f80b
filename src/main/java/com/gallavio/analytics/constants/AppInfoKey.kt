package com.gallavio.analytics.constants

import analytics.ResourceIds

/**
 * Constant names can differ from their resource names: COUNTRID uses ResourceIds.country and
 * SUBSCRIBERID uses ResourceIds.subscriber. Look entries up by resId, not by name.
 */
enum class AppInfoKey(val resId: Int) {
    BANDWIDTH_SAVER_STATUS(ResourceIds.bandwidth_saver_status),
    ACCOUNT_TOTAL_QUOTA(ResourceIds.account_total_quota),
    ACCOUNT_USED_QUOTA(ResourceIds.account_used_quota),
    ACCOUNT_USED_PERCENTAGE(ResourceIds.account_used_percentage),
    SUBSCRIBERID(ResourceIds.subscriber),
    COUNTRID(ResourceIds.country),
    BACKGROUND_REFRESH(ResourceIds.background_refresh),
    USER_DEVICE(ResourceIds.user_device),
    PHONE_NUMBER(ResourceIds.phone_number),
    TV_USER(ResourceIds.tv_user),
    ROOTED_DEVICE(ResourceIds.rooted_device),
    CLIENT_TAGGING_ENABLED(ResourceIds.client_tagging_enabled),
    FACE_RECOGNITION_VISIBILITY_FOR_USER(ResourceIds.face_recognition_visibility_for_user),
    THEME_VISIBILITY_FOR_USER(ResourceIds.theme_visibility_for_user)
}
