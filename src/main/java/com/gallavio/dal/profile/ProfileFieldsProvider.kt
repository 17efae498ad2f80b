package com.gallavio.dal.profile

/**
 * The data provider for fields that can be present in Profile Page
 * @see [Field]
 */
interface ProfileFieldsProvider {

    /**
     * Gives the editable state for profile fields
     */
    fun getEditableState(): EditableState

    /**
     * Refresh the profile fields.
     */
    fun refresh3()
}
