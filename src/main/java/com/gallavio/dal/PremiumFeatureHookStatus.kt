package com.gallavio.dal

/**
 * Status of a premium feature with regard to the user's features and the available plans:
 * active, offered through the promoted plan, in a plan but not offered, or in no plan at all.
 */
enum class PremiumFeatureHookStatus {
    FeatureActive,
    FeatureActivatableByPromotedPlan,
    Disabled,
    FeatureNotSupported
}
