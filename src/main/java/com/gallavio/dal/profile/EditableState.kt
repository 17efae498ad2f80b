package com.gallavio.dal.profile

/**
 * Whether the user may edit the profile fields: yes, no, the server has no such setting, or not
 * known yet (nothing cached).
 */
enum class EditableState {
    EDITABLE,
    UNEDITABLE,
    NOT_SUPPORTED,
    UNKNOWN
}
