/*
 * Maps each supported client property to its lowercase string name.
 */
package com.gallavio.upload.model

import java.io.Serializable

enum class SupportedClientProperty(val propertyName: String) : Serializable {
    CURATION_INFO("curationinfo"),
    IS_MOVIE("ismovie")
}
