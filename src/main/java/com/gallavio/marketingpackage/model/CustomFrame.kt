/*
 * Gson models for a decorative frame: an id, a cover image, a relative scale, a vertical or
 * horizontal style, and a list of edge assets. Each asset names the side it sits on, whether its
 * image repeats or stretches, and up to three image URLs. Enum values are matched by the lowercase
 * names in their SerializedName annotations.
 */
package com.gallavio.marketingpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CustomFrame(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("coverURL") val cover: String,
    @field:SerializedName("relativeScale") val relativeScale: Float,
    @field:SerializedName("style") val style: Style,
    @field:SerializedName("assets") val assets: List<Asset>,
) : Serializable {

    enum class Style : Serializable {
        @SerializedName("vertical")
        VERTICAL,

        @SerializedName("horizontal")
        HORIZONTAL,
    }

    class Asset(
        @field:SerializedName("position") val position: Position,
        @field:SerializedName("mode") val mode: Mode,
        @field:SerializedName("startURL") val startURL: String?,
        @field:SerializedName("midURL") val midURL: String,
        @field:SerializedName("endURL") val endURL: String?,
    ) : Serializable {

        enum class Position : Serializable {
            @SerializedName("top")
            TOP,

            @SerializedName("bottom")
            BOTTOM,

            @SerializedName("left")
            LEFT,

            @SerializedName("right")
            RIGHT,
        }

        enum class Mode : Serializable {
            @SerializedName("repeat")
            REPEAT,

            @SerializedName("stretch")
            STRETCH,
        }
    }
}
