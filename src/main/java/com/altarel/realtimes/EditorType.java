package com.altarel.realtimes;

/**
 * The SDK editor a custom action is run from.
 */
public enum EditorType {
    PHOTO_EDITOR,
    COLLAGES_EDITOR
}
