/*
 * A single yes-or-no query for whether some feature is switched on.
 */
package com.gallavio.client.controller

interface FeatureToggle {
    fun isEnabled(): Boolean
}
