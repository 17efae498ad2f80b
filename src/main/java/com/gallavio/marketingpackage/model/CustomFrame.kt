package com.gallavio.marketingpackage.model

import fj.c_2
import java.io.Serializable

/**
 * A frame built from edge assets, with a cover image URL.
 */
class CustomFrame(
    @field:c_2("id") val id: String,
    @field:c_2("coverURL") val cover: String,
    @field:c_2("relativeScale") val relativeScale: Float,
    @field:c_2("style") val style: Style,
    @field:c_2("assets") val assets: List<Asset>,
) : Serializable {

    enum class Style : Serializable {
        @c_2("vertical")
        VERTICAL,

        @c_2("horizontal")
        HORIZONTAL,
    }

    /**
     * One edge of the frame: the middle image is required, while the start and end images may be
     * absent.
     */
    class Asset(
        @field:c_2("position") val position: Position,
        @field:c_2("mode") val mode: Mode,
        @field:c_2("startURL") val startURL: String?,
        @field:c_2("midURL") val midURL: String,
        @field:c_2("endURL") val endURL: String?,
    ) : Serializable {

        enum class Position : Serializable {
            @c_2("top")
            TOP,

            @c_2("bottom")
            BOTTOM,

            @c_2("left")
            LEFT,

            @c_2("right")
            RIGHT,
        }

        /**
         * Either repeats or stretches the middle image along its edge.
         */
        enum class Mode : Serializable {
            @c_2("repeat")
            REPEAT,

            @c_2("stretch")
            STRETCH,
        }
    }
}
