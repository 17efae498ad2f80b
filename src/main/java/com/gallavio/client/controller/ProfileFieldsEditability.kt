/*
 * Feature toggle for profile editing that combines the provider's editable state with the
 * customization flag. EDITABLE and NOT_SUPPORTED defer to isEditProfileEnabled, while UNEDITABLE
 * and UNKNOWN always turn editing off.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.dal.profile.EditableState
import com.gallavio.dal.profile.ProfileFieldsProvider

class ProfileFieldsEditability (
    private val customization: Customization,
    private val profileFieldsRepository: ProfileFieldsProvider
) : FeatureToggle {
    override fun isEnabled(): Boolean {
        return when (profileFieldsRepository.getEditableState()) {
            EditableState.EDITABLE,
            EditableState.NOT_SUPPORTED -> customization.isEditProfileEnabled()
            EditableState.UNEDITABLE,
            EditableState.UNKNOWN -> false
        }
    }
}
