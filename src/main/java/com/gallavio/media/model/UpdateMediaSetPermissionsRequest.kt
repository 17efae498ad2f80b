/*
 * Nests the permission changes under a "set" key to form the update request body.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UpdateMediaSetPermissionsRequest(
    @SerializedName("set")
    val set: UpdatePermissionsWrapper
) : Serializable
