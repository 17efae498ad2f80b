/*
 * Immutable screen model; its defaults give a blank screen with both layouts hidden and loading
 * off.
 */
package zalleria

data class ZalleRiaViewState(
    val icon: Int? = null,
    val title: String = "",
    val mainText: String = "",
    val emailAddress: String = "",
    val saveLayoutVisible: Boolean = false,
    val verifyLayoutVisible: Boolean = false,
    val verifyButtonText: String = "",
    val loading: Boolean = false
)
