package com.altarel.realtimes;

/**
 * What the user did in an SDK editor that the host app is told of.
 */
public enum EditorAction {
    CUSTOM_ACTION
}
