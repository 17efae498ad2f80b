package com.gallavio.jalrinix.model

import fj.c_2

import java.io.Serializable

data class CustomNotification(
        @c_2("title")
        val title: Map<String, String>,
        @c_2("message")
        val message: Map<String, String>,
        @c_2("callToAction")
        val callToAction: String
) : Serializable {

    /**
     * Both title and message need lang; one alone returns false.
     */
    fun isLocalizedFor(lang: String): Boolean {
        return title.containsKey(lang) && message.containsKey(lang)
    }
}
