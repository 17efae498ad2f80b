/*
 * Response wrapper whose "feature" is null when the server sends none.
 */
package com.gallavio.jalrinix.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RemoteJalriNix(
        @SerializedName("feature")
        val feature: JalriNix?
) : Serializable
