/*
 * Describes a decorative frame read from JSON by Gson: an id, a cover image URL, a relative scale,
 * a vertical or horizontal style, and a list of border assets. Each asset places images on one
 * side and either repeats or stretches them. Its middle image URL is non-nullable, while the start
 * and end URLs may be null.
 */
package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

class CustomFrame(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("coverURL") val cover: String,
    @field:SerializedName("relativeScale") val relativeScale: Float,
    @field:SerializedName("style") val style: Style,
    @field:SerializedName("assets") val assets: List<Asset>
) : Serializable {

    /**
     * Each constant is matched to the lowercase string in its annotation, not to its Kotlin name.
     */
    enum class Style {
        @SerializedName("vertical")
        VERTICAL,
        @SerializedName("horizontal")
        HORIZONTAL;
    }

    class Asset(
        @field:SerializedName("position") val position: Position,
        @field:SerializedName("mode") val mode: Mode,
        @field:SerializedName("startURL") val startURL: String?,
        @field:SerializedName("midURL") val midURL: String,
        @field:SerializedName("endURL") val endURL: String?
    ) : Serializable {

        enum class Position {
            @SerializedName("top") TOP,
            @SerializedName("bottom") BOTTOM,
            @SerializedName("left") LEFT,
            @SerializedName("right") RIGHT;
        }

        enum class Mode {
            @SerializedName("repeat") REPEAT,
            @SerializedName("stretch") STRETCH;
        }
    }
}
