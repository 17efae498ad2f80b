package com.gallavio.dal

/**
 * Decides whether a feature a plan could unlock is promoted or reported as Disabled.
 */
interface PremiumFeatureHookCustomization {
    /**
     * Returns true if a promoted plan is available
     */
    fun isPromotedPlanAvailable(): Boolean
}
