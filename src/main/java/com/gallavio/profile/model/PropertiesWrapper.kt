package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

data class PropertiesWrapper(
    @c_2("properties")
    val properties: List<Property>
):Serializable {

    /**
     * Scans the list in order and returns the first exact, case-sensitive name match. Returns null
     * if nothing matches.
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
