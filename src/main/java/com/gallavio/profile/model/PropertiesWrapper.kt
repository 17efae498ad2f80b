/*
 * Holds the Property list parsed from JSON and finds entries by name.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PropertiesWrapper(
    @SerializedName("properties")
    val properties: List<Property>
):Serializable {

    /**
     * Linear scan that returns the first Property whose name matches, or null when none matches or
     * the list is empty.
     */
    fun getProperty(name:String): Property? {
        properties.forEach {
            if (it.name == name) {
                return it
            }
        }
        return null
    }

}
