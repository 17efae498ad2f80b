/*
 * Gson-mapped result of a folder creation: success text, the new folder id, its last-update value
 * and an error wrapper. Each field is boxed or an object, so keys missing from the JSON stay null.
 */
package com.gallavio.folder.model;

import com.gallavio.sapi.ErrorWrapper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateFolderResponse implements Serializable {

    @Expose
    @SerializedName("lastupdate")
    private Long lastupdate;

    /**
     * Kept as the raw JSON string; this class does not interpret it.
     */
    @Expose
    @SerializedName("success")
    private String success;

    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("error")
    private ErrorWrapper error;

    public ErrorWrapper getError() {
        return error;
    }

    public Long getId() {
        return id;
    }

    public Long getLastupdate() {
        return lastupdate;
    }

    public String getSuccess() {
        return success;
    }

    public void setError(ErrorWrapper error) {
        this.error = error;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastupdate(Long lastupdate) {
        this.lastupdate = lastupdate;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
