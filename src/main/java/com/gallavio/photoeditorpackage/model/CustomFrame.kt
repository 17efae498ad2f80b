package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import qg.c_2

/**
 * All nested types are Serializable too, so a frame serializes as one object.
 */
class CustomFrame(
    @field:c_2("id") val id: String,
    @field:c_2("coverURL") val cover: String,
    @field:c_2("relativeScale") val relativeScale: Float,
    @field:c_2("style") val style: Style,
    @field:c_2("assets") val assets: List<Asset>
) : Serializable {

    enum class Style {
        @c_2("vertical")
        VERTICAL,
        @c_2("horizontal")
        HORIZONTAL;
    }

    /**
     * startURL and endURL may be null, while midURL is required for every asset.
     */
    class Asset(
        @field:c_2("position") val position: Position,
        @field:c_2("mode") val mode: Mode,
        @field:c_2("startURL") val startURL: String?,
        @field:c_2("midURL") val midURL: String,
        @field:c_2("endURL") val endURL: String?
    ) : Serializable {

        enum class Position {
            @c_2("top") TOP,
            @c_2("bottom") BOTTOM,
            @c_2("left") LEFT,
            @c_2("right") RIGHT;
        }

        enum class Mode {
            @c_2("repeat") REPEAT,
            @c_2("stretch") STRETCH;
        }
    }
}
