/*
 * Gson model of the accepted type strings for picture, video and audio, each list left empty when
 * its key is missing.
 */
package com.gallavio.systeminformation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SupportedTypes : Serializable {

    @SerializedName("picture")
    var picture: List<String> = emptyList()

    @SerializedName("video")
    var video: List<String> = emptyList()

    @SerializedName("audio")
    var audio: List<String> = emptyList()
}
