/*
 * Converts Serializable objects to and from JSON text, returning nullable results.
 */
package com.gallavio.json

import java.io.Serializable

interface JsonParser {
    fun <T> fromJson(json: String, clazz: Class<T>): T? where T : Serializable

    fun <T> toJson(obj: T?): String? where T : Serializable
}
