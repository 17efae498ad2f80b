package com.gallavio.analytics.constants

import analytics.R

/**
 * Constant names can differ from their resource names: COUNTRID uses R.string.country and
 * SUBSCRIBERID uses R.string.subscriber. Look entries up by resId, not by name.
 */
enum class AppInfoKey(val resId: Int) {
    BANDWIDTH_SAVER_STATUS(R.string.bandwidth_saver_status),
    ACCOUNT_TOTAL_QUOTA(R.string.account_total_quota),
    ACCOUNT_USED_QUOTA(R.string.account_used_quota),
    ACCOUNT_USED_PERCENTAGE(R.string.account_used_percentage),
    SUBSCRIBERID(R.string.subscriber),
    COUNTRID(R.string.country),
    BACKGROUND_REFRESH(R.string.background_refresh),
    USER_DEVICE(R.string.user_device),
    PHONE_NUMBER(R.string.phone_number),
    TV_USER(R.string.tv_user),
    ROOTED_DEVICE(R.string.rooted_device),
    CLIENT_TAGGING_ENABLED(R.string.client_tagging_enabled),
    FACE_RECOGNITION_VISIBILITY_FOR_USER(R.string.face_recognition_visibility_for_user),
    THEME_VISIBILITY_FOR_USER(R.string.theme_visibility_for_user)
}
