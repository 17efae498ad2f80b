/*
 * Holds whether the presenter's email invitation item should be visible.
 */
package zalleria

data class ZalleRiaAdapterViewState(val visible: Boolean)
