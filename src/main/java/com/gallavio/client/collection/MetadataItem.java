/*
 * Item info read from a JSON object whose "id" string serves as end time, start time and label
 * alike.
 */
package com.gallavio.client.collection;

import json.JsonObject;

import com.gallavio.util.StringUtil;

public class MetadataItem implements ItemInfo {

    protected final JsonObject json;

    public MetadataItem(JsonObject object) {
        json = object;
    }

    @Override
    public long getStartTime() {
        return getEndTime();
    }

    @Override
    public long getEndTime() {
        String id = json.getNullableString("id");
        if (StringUtil.isNotBlank(id)) {
            // A blank or missing id gives -1, while a non-numeric id makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(id);
        }
        return -1;
    }

    @Override
    public String getLabel() {
        // An id of "42" gives the label "42"; a missing id gives null.
        if (getEndTime() != -1) {
            return String.valueOf(getEndTime());
        }
        return null;
    }
}
