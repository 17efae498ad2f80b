/*
 * Pairs an item id with a status string and a folder id, serialized under id, status and
 * folder_id.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemValidationStatus implements Serializable {

    @SerializedName("id")
    private Long id;

    @SerializedName("status")
    private String status;

    @SerializedName("folder_id")
    private Long folderId;

    /**
     * Both constructors set folderId to -1; this one also sets status to the empty string rather
     * than leaving it null.
     */
    public ItemValidationStatus(Long id) {
        this.id = id;
        this.status = "";
        this.folderId = -1L;
    }

    public Long getId(){
        return id;
    }

    public String getStatus() {
        return status;
    }

    public ItemValidationStatus(Long id, String status) {
        this.id = id;
        this.status = status;
        this.folderId = -1L;
    }
}
