/*
 * Server-defined card whose title and message are maps from language code to text, together with a
 * call-to-action string and an image URL.
 */
package com.gallavio.jalrinix.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CustomCard(
        @SerializedName("title")
        val title: Map<String, String>,
        @SerializedName("message")
        val message: Map<String, String>,
        @SerializedName("callToAction")
        val callToAction: String,
        @SerializedName("imageUrl")
        val imageUrl: String
) : Serializable {

    /**
     * Both maps need an entry for lang. callToAction and imageUrl are not checked, and an empty
     * map fails for every language.
     */
    fun isLocalizedFor(lang: String): Boolean {
        return title.containsKey(lang) && message.containsKey(lang)
    }
}
