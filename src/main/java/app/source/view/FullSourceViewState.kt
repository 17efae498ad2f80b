/*
 * Holds what the full source view shows: an optional item cursor, loading and searching flags, and
 * an optional message.
 */
package app.source.view

import android.database.Cursor

data class FullSourceViewState(
  val itemsCursor: Cursor? = null,
  val loading: Boolean = false,
  val searching: Boolean = false,
  val message: String? = null
) {
  /**
   * Each factory sets at most one field and leaves the rest at their defaults.
   */
  companion object {
    @JvmStatic
    fun emptyState() = FullSourceViewState()
    @JvmStatic
    fun loadingState() = FullSourceViewState(loading = true)
    @JvmStatic
    fun searchingState() = FullSourceViewState(searching = true)
    @JvmStatic
    fun fromCursor(itemsCursor: Cursor?) =
      FullSourceViewState(itemsCursor = itemsCursor)
  }
}
