/*
 * Defines five plain constants naming the states a search suggestion view can take.
 */
package com.gallavio.client.ui.view

enum class SearchSuggestionViewState {
    HIDDEN, ACTIVE, ACTIVATING, IN_PROGRESS, ACTIVATABLE
}
