/*
 * Defines the closed set of parameter names that can go with an analytics event, each tied to a
 * string resource id through resId, the same way Event ties events to resources.
 */
package com.gallavio.analytics.constants

import analytics.R
import androidx.annotation.StringRes

/**
 * Unlike Event, every key here is extra_key_ plus the constant name in lower case, e.g. PLAN_PRICE
 * to extra_key_plan_price.
 */
enum class ExtraKey(@StringRes val resId: Int) {

    ITEM(R.string.extra_key_item),
    CODE(R.string.extra_key_code),
    MODE(R.string.extra_key_mode),
    TYPE(R.string.extra_key_type),
    NAME(R.string.extra_key_name),
    CLOUD(R.string.extra_key_cloud),
    PHASE(R.string.extra_key_phase),
    ACTION(R.string.extra_key_action),
    ORIGIN(R.string.extra_key_origin),
    FACE_DETECTED_HINT_DISPLAYED(R.string.extra_key_face_detected_hint_displayed),
    NETWORK(R.string.extra_key_network),
    SLIDE(R.string.extra_key_slide),
    PLAN_NAME(R.string.extra_key_plan_name),
    PLAN_PAYMENT_TYPE(R.string.extra_key_plan_payment_type),
    PLAN_CURRENCY(R.string.extra_key_plan_currency),
    PLAN_PRICE(R.string.extra_key_plan_price),
    DYNAMIC_LINK_SOURCE(R.string.extra_key_dynamic_link_source),
    CLIENT_TAGGING_PENDING_ITEMS_COUNT(R.string.extra_key_client_tagging_pending_items_count);

}
