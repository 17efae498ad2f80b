/*
 * Request body listing the item ids to remove from one folder, given by folderid. Both values are
 * exposed to a Gson that honors @Expose and may be null.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RemoveFromFolderRequest implements Serializable {

    @Expose
    @SerializedName("items")
    private List<Long> items;

    @Expose
    @SerializedName("folderid")
    private Long folderid;

    public RemoveFromFolderRequest(List<Long> items, Long folderid) {
        this.items = items;
        this.folderid = folderid;
    }

    public Long getFolderid() {
        return folderid;
    }

    public List<Long> getItems() {
        return items;
    }

    public void setFolderid(Long folderid) {
        this.folderid = folderid;
    }

    public void setItems(List<Long> items) {
        this.items = items;
    }
}
