package com.altarel.realtimes.sdksupport

/**
 * Defines a complete story style.
 */

class StoryStyleInfo {

    /**
     * Background color to be used.
     */
    var backgroundColor: Int = 0
        /**
         * Every setter here is private, so values can be assigned only from within this class.
         */
        private set

    /**
     * Accent color to be used.
     */
    var accentColor: Int = 0
        private set

    /**
     * Filter to be applied to the media.
     */
    lateinit var filter: StoryStyleFilter
        /**
         * Reading a lateinit property before assignment throws
         * UninitializedPropertyAccessException, unlike the Int properties that default to 0.
         */
        private set

    /**
     * Transitions to be used for the story.
     */
    lateinit var transitions: StoryStyleTransitions
        private set

    /**
     * Label of the style.
     */
    lateinit var label: String
        private set

    /**
     * Fonts to be used for the story.
     */
    lateinit var fonts: StoryStyleFonts
        private set

    /**
     * Title alignment to be used in the story.
     */
    lateinit var titleAlignment: StoryStyleTitleAlignment
        private set

    /**
     * Path of the thumbnail of this story style.
     */
    lateinit var thumbnailPath: String
        private set

    /**
     * Duration value of the style.
     */
    var duration: Int = 0
        private set

    /**
     * Title of the story.
     */
    var title: String? = null
        private set

    /**
     * Subtitle of the story.
     */
    var subtitle: String? = null
        private set

    /**
     * Music track of the host app's music provider.
     */
    var musicTrack: String? = null
        private set
}
