/*
 * Request body naming a new folder and its parent folder id. Only fields marked @Expose are
 * written by a Gson set to honor the annotation.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateFolderRequest implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("parentid")
    private Long parentid;

    public CreateFolderRequest(String name, Long parentid) {
        this.name = name;
        this.parentid = parentid;
    }

    public String getName() {
        return name;
    }

    public Long getParentid() {
        return parentid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentid(Long parentid) {
        this.parentid = parentid;
    }
}
