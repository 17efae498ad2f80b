/*
 * Gson model for media info; supportedtypes stays null when its key is absent.
 */
package com.gallavio.systeminformation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MediaInfo : Serializable {

    @SerializedName("supportedtypes")
    var supportedtypes: SupportedTypes? = null

}
