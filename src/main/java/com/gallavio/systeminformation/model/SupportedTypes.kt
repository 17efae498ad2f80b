package com.gallavio.systeminformation.model

import fj.c_2
import java.io.Serializable

class SupportedTypes : Serializable {

    /**
     * Each type list defaults to empty rather than null.
     */
    @c_2("picture")
    var picture: List<String> = emptyList()

    @c_2("video")
    var video: List<String> = emptyList()

    @c_2("audio")
    var audio: List<String> = emptyList()
}
