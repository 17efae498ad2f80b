/*
 * Server reply to an upload, read by Gson; status, etag and lastupdate are declared non-null,
 * while error may be null.
 */
package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UploadResponse(
    @SerializedName("error")
    val error: ErrorWrapper? = null,
    @SerializedName("status")
    val itemStatus: String,
    @SerializedName("etag")
    val eTag: String,
    @SerializedName("lastupdate")
    val lastUpdate: Long
) : Serializable
