package status

/**
 * The columns of the app status that StatusContentProvider answers with: whether the user is logged
 * in, and the time of the last sync.
 */
object StatusColumns {
    fun columns() = arrayOf("is_logged", "sync_date")
}
