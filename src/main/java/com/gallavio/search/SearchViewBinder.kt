/*
 * Binds a SearchView whose focus is turned into a click on CompositorSink, and loads its query
 * hint from a SearchHintsRepository. showHint makes the view visible and replaces any pending hint
 * load, while hide hides it and cancels that load.
 */
package com.gallavio.search

import android.view.View
import androidx.appcompat.widget.SearchView
import com.gallavio.util.disposeQuietly
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class SearchViewBinder(
    private val searchView: SearchView,
    private val clickListener: CompositorSink
) {
    private var hintSubscription: Disposable? = null

    init {
        // Focus is cleared right after the click, so the view never keeps it.
        searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                clickListener.onClick()
                view.clearFocus()
            }
        }
    }

    fun hide() {
        searchView.visibility = View.GONE
        hintSubscription.disposeQuietly()
    }

    fun showHint(searchHintsRepository: SearchHintsRepository) {
        val queryHint = searchView.queryHint
        // Without a meaningful hint shown, fall back to the default hint after one second
        val useShortDelay = queryHint.isNullOrEmpty() ||
                queryHint == searchHintsRepository.defaultHint
        searchView.visibility = View.VISIBLE
        hintSubscription.disposeQuietly()
        var newHint = searchHintsRepository.get()
        if (useShortDelay) {
            // For example, with an empty hint showing, a result later than one second is replaced
            // by defaultHint; with a real hint already shown, the load may take as long as it
            // needs.
            newHint = newHint.timeout(1, TimeUnit.SECONDS, Single.just(searchHintsRepository.defaultHint))
        }
        // Results are delivered on the main thread because Android views must be updated there.
        hintSubscription = newHint
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ searchView.queryHint = it }, {
                // Ignore any exception here
            })
    }
}
