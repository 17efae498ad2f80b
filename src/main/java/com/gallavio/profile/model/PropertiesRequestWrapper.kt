/*
 * Request body that Gson writes as a list of property names under "properties".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PropertiesRequestWrapper(
    @SerializedName("properties")
    val properties: List<String>

) : Serializable
