/*
 * Server-defined notification text keyed by language code, with a call-to-action string but no
 * image.
 */
package com.gallavio.jalrinix.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CustomNotification(
        @SerializedName("title")
        val title: Map<String, String>,
        @SerializedName("message")
        val message: Map<String, String>,
        @SerializedName("callToAction")
        val callToAction: String
) : Serializable {

    /**
     * Requires an entry for lang in both maps, so a title alone is not enough.
     */
    fun isLocalizedFor(lang: String): Boolean {
        return title.containsKey(lang) && message.containsKey(lang)
    }
}
