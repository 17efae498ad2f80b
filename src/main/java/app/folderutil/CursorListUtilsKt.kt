/*
 * Reads the cursor and hasMore flag from lists that are CursorLists, giving null and false for
 * plain lists, and builds new CursorLists that keep or set a cursor.
 */
package app.folderutil

val <T> List<T>.cursor: String? get() = (this as? CursorList<*>)?.cursor
@JvmName("getCursorOf") fun <T> List<T>.getCursor(): String? = cursor
val <T> List<T>.hasMore: Boolean get() = (this as? CursorList<*>)?.hasMore ?: false

fun <T, R> List<T>.mapPreservingCursor(transform: (T) -> R): List<R> = mapWithCursor(transform, cursor)

fun <T, R> List<T>.mapWithCursor(transform: (T) -> R, cursor: String?): List<R> =
    (this as Iterable<T>).map(transform).let { CursorList(it, cursor) }

/**
 * Returns this list without the given elements, keeping this list's cursor.
 */
fun <T> List<T>.minusAll(elements: Set<T>): List<T> = CursorList(this.minus(elements), cursor)

/**
 * Uses the cursor of elements rather than this list's cursor.
 */
fun <T> List<T>.plusAll(elements: List<T>): List<T> = CursorList(this.plus(elements), elements.cursor)
