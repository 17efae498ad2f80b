package com.gallavio.systeminformation.model

import fj.c_2
import java.io.Serializable

class MediaInfo : Serializable {

    /**
     * Null when no media info is set, so callers must handle absence.
     */
    @c_2("supportedtypes")
    var supportedtypes: SupportedTypes? = null

}
