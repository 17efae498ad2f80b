package com.gallavio.android.work.media.autoimport.troubleshooting;

/**
 * What keeps the auto import from running: nothing, the battery saver, or the import itself.
 */
public enum TroubleShootingStatus {
    ALL_RIGHT,
    BATTERY_SAVER_TROUBLE,
    AUTO_IMPORT_TROUBLE
}
