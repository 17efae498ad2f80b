/*
 * Gson-mapped result of deleting a folder, holding only a success string and an error wrapper.
 * Either field stays null when its key is missing from the JSON.
 */
package com.gallavio.folder.model;

import com.gallavio.sapi.ErrorWrapper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeleteFolderResponse implements Serializable {

    @Expose
    @SerializedName("success")
    private String success;

    @Expose
    @SerializedName("error")
    private ErrorWrapper error;

    public ErrorWrapper getError() {
        return error;
    }

    public String getSuccess() {
        return success;
    }

    public void setError(ErrorWrapper error) {
        this.error = error;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
