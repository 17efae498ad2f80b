/*
 * Enumerates six thumbnail states, each pairing an attribute name string with an R.attr resource
 * id and a default value that is false for every constant.
 */
package com.gallavio.android.widget.statelayer;

import com.ethiotelecom.androidsync.R;

/**
 * Custom thumbnail state.
 */
public enum ThumbnailState {

    TO_DOWNLOAD("state_to_download", false, R.attr.state_to_download),
    TO_UPLOAD("state_to_upload", false, R.attr.state_to_upload),
    ONGOING("state_ongoing", false, R.attr.state_ongoing),
    OVERQUOTA("state_overquota", false, R.attr.state_over_quota),
    IS_DROPBOX("state_is_dropbox", false, R.attr.state_is_dropbox),
    IS_OVERMAXSIZE("state_overmaxsize", false, R.attr.state_overmaxsize);

    /**
     * Set once in the constructor and read only through the getters below.
     */
    private int attributeId;
    private String attributeName;
    private boolean defaultValue;

    ThumbnailState(String attributeName, boolean defaultValue, int attributeId) {
        this.attributeName = attributeName;
        this.defaultValue = defaultValue;
        this.attributeId = attributeId;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }
}
