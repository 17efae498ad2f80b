/*
 * Implements ZalleRiaStatus by combining the profile's editable state with Customization flags;
 * both properties are re-read from their sources on every access, so nothing is cached here.
 */
package zalleria

import com.gallavio.client.customization.Customization
import com.gallavio.dal.profile.EditableState
import com.gallavio.dal.profile.ProfileFieldsProvider

class ZalleRiaCustomizationImpl(
    private val customization: Customization,
    private val profileFieldsRepository: ProfileFieldsProvider,
) : ZalleRiaStatus {
    override val isAvailable: Boolean
        get() = when (profileFieldsRepository.getEditableState()) {
            // The customization flag decides only when fields are editable or editing is not
            // supported; otherwise the feature is off.
            EditableState.EDITABLE, EditableState.NOT_SUPPORTED -> customization.isZalleRiaEnabled()
            EditableState.UNEDITABLE, EditableState.UNKNOWN -> false
        }

    override val initialDelayMinutes: Int
        get() = customization.getZalleRiaInitialDelayMinutes()
}
