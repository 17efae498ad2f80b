/*
 * Wraps a list of ItemValidationStatus entries under the key ids, so each id travels as an object
 * with its status and folder id. The list passed in is stored as given.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ItemValidationStatusWrapper implements Serializable {

    @SerializedName("ids")
    private List<ItemValidationStatus> itemsStatus;

    public ItemValidationStatusWrapper(List<ItemValidationStatus> itemsStatus) {
        this.itemsStatus = itemsStatus;
    }

    public List<ItemValidationStatus> getItemsStatus() {
        return itemsStatus;
    }
}
