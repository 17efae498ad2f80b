package com.gallavio.jalrinix.model

import fj.c_2

import java.io.Serializable

data class CustomCard(
        @c_2("title")
        val title: Map<String, String>,
        @c_2("message")
        val message: Map<String, String>,
        @c_2("callToAction")
        val callToAction: String,
        @c_2("imageUrl")
        val imageUrl: String
) : Serializable {

    /**
     * True only when both title and message have an entry for lang. callToAction and imageUrl are
     * not per language.
     */
    fun isLocalizedFor(lang: String): Boolean {
        return title.containsKey(lang) && message.containsKey(lang)
    }
}
