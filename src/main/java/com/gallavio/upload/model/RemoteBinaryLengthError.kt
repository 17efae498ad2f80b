/*
 * Gson model with an optional error wrapper from the JSON error field, null when absent.
 */
package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RemoteBinaryLengthError(
    @SerializedName("error")
    val error: ErrorWrapper? = null
) : Serializable
