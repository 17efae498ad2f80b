package com.altarel.realtimes.sdksupport

import android.net.Uri
import java.io.File

/**
 * Class that holds music track information.
 */
data class MusicTrackInfo(
        /**
         * Identifier of the track.
         */
        val trackId: String,

        /**
         * Title of the track.
         */
        val title: String,

        /**
         * Name of the author of the track.
         */
        val author: String,

        /**
         * File associated with the track.
         */
        val file: File,

        /**
         * URI of the track artwork.
         */
        val artworkUri: Uri,

        /**
         * Genre of the track.
         */
        val genre: String)
