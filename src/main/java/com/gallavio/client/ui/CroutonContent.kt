package com.gallavio.client.ui

import app.display.BaseScreen

/**
 * This class represents the content of a Crouton object. A Crouton object represents a
 * message that will be shown to the user (to either warn him of something or provide feedback
 * or information on what's happening on the background).
 *
 * A CroutonContent object will contain the needed message and all the UI related
 * objects that are needed to create the real Crouton. As an example the background color.
 */
class CroutonContent {

    /**
     * Enumerating Crouton Categories
     */
    enum class CroutonCategory {
        /**
         * A crouton used to notify the status of the connectivity
         */
        CONNECTIVITY_WARNING,

        /**
         * A Crouton used to show any error notification
         */
        ERROR_NOTIFICATION,

        /**
         * A Crouton used to provide hints
         */
        HINT
    }

    /**
     * See accessor.
     */
    val message: String

    /**
     * See accessor.
     */
    val title: String?

    /**
     * See accessor.
     */
    val imageResId: Int?

    private val category: CroutonCategory

    /**
     * See accessor
     */
    var backgroundColor: Int? = null

    /**
     * See accessor
     */
    var textColor: Int? = null

    /**
     * Constructor for Crouton Content, initialize the message
     * @param message The Message to display for the Crouton
     * @param category The category of the Crouton Content Object
     */
    constructor(
        message: String,
        category: CroutonCategory,
    ) {
        this.message = message
        this.category = category

        // This constructor sets no title or image, so both stay null.
        title = null
        imageResId = null
    }

    /**
     * Constructor for Crouton Content object
     * @param message The Crouton message
     * @param title The Crouton title
     * @param imageResId The Crouton Image
     * @param category The category of the Crouton Content Object
     */
    constructor(
        message: String,
        title: String?,
        imageResId: Int?,
        category: CroutonCategory,
    ) {
        this.message = message
        this.title = title
        this.imageResId = imageResId
        // Category has no accessor in this class and cannot change after construction.
        this.category = category
    }

    /**
     * Primary filter for the corresponding notification
     * Indicates if this notification should NOT be shown for a specific screen
     */
    var primaryFilter: ((BaseScreen) -> Boolean)? = null

    /**
     * Secondary filter for the corresponding notification
     * Indicates if this notification should be displayed for a specific screen
     */
    var secondaryFilter: ((BaseScreen) -> Boolean)? = null

    /**
     * Alpha starts at 255, fully opaque, and only this class can change it.
     */
    private val maxAlpha = 255

    /**
     * The filter checks below return false when no filter is set, so an unset primary filter never
     * excludes a screen and an unset secondary filter never admits one.
     */
    var alpha = maxAlpha
        private set

    /**
     * Indicates if this object passes its corresponding primary filter.
     * Primary filters indicate if a specific screen isn't valid for the CroutonContent
     */
    fun passesPrimaryFilter(screen: BaseScreen): Boolean =
        primaryFilter?.invoke(screen) ?: false

    /**
     * Indicates if this object passes its corresponding second filter.
     * Secondary filters indicate if a specific screen is valid for the CroutonContent
     */
    fun passesSecondaryFilter(screen: BaseScreen): Boolean =
        secondaryFilter?.invoke(screen) ?: false
}
