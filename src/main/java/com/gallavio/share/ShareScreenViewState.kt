/*
 * Holds the state of the four shared sections and derives screen-wide flags from them, starting
 * with every section in Loading.
 */
package com.gallavio.share

data class ShareScreenViewState(
    val sharedAlbumsState: SharedSectionState,
    val sharedSetsState: SharedSectionState,
    val sharedFoldersState: SharedSectionState,
    val sharedLinksState: SharedSectionState,
) {

    private fun asList() = listOf(
        sharedAlbumsState,
        sharedSetsState,
        sharedFoldersState,
        sharedLinksState
    )

    /**
     * True only once every section has finished with nothing in it, so a single pending section
     * makes it false.
     */
    fun isAllEmpty() = asList().all { sectionState -> sectionState == SharedSectionState.Empty }

    /**
     * The screen counts as loading while any section is pending and none is Active. For example,
     * Loading, Empty, Empty, Active gives false, so content can show as soon as one section has
     * items.
     */
    fun isLoading() = asList().any { sectionState -> sectionState == SharedSectionState.Loading }
            && asList().all { sectionState -> sectionState != SharedSectionState.Active }

    enum class SharedSectionState { Loading, Empty, Active }

    companion object {

        fun initialState() = ShareScreenViewState(
            sharedAlbumsState = SharedSectionState.Loading,
            sharedSetsState = SharedSectionState.Loading,
            sharedFoldersState = SharedSectionState.Loading,
            sharedLinksState = SharedSectionState.Loading,
        )
    }
}
