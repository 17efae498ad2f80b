package app.securelink

/**
 * Identifies what a secure link is made for (a folder, a label, a set of media items). Each kind
 * gives the description of the link and, once known, its shared URL.
 */
interface ItemId {
    val linkDescription: String?
        get() = null

    fun description(): String? = linkDescription

    fun getSharedUrl(): String? = null
}
