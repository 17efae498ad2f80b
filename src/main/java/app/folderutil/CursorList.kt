package app.folderutil

/**
 * A page of results that also carries the cursor of the next page; no cursor means no more pages.
 */
class CursorList<T>(list: List<T>, val cursor: String? = null) : List<T> by list {
    val hasMore: Boolean get() = cursor != null
}
