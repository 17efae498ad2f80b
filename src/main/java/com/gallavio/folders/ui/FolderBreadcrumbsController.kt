/*
 * Shows a folder path as breadcrumbs and turns taps on them into OpenFolder intents. Callers push
 * state through setState, which rebuilds the crumbs only when the path changed, then settles
 * visibility from the path, the multiselect flag and hideRoot. The controller never navigates
 * itself; subscribers to getIntents act on the intents.
 */
package com.gallavio.folders.ui

import android.view.View
import breadcrumbs.BreadcrumbListener
import com.gallavio.folders.FolderPath
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import moe.feng.common.view.breadcrumbs.BreadcrumbsView

class FolderBreadcrumbsController(
    private val breadcrumbsView: BreadcrumbsView,
    private val hideRoot: Boolean
) {

    private var path: FolderPath? = null
    private var multiselect: Boolean = false
    /**
     * A PublishRelay hands each intent only to current subscribers, with no replay and no terminal
     * error.
     */
    private val intents = PublishRelay.create<Intent>()

    init {
        breadcrumbsView.setCallback(object : BreadcrumbListener<FolderBreadcrumbItem> {

            override fun onItemClick(item: FolderBreadcrumbItem, idx: Int) {
                intents.accept(Intent.OpenFolder(item.path))
            }

            override fun onItemChange(item: FolderBreadcrumbItem, idx: Int) {
                intents.accept(Intent.OpenFolder(item.path))
            }

        })
    }

    fun getPath(): FolderPath {
        return path ?: FolderPath.empty()
    }

    fun getIntents(): Observable<Intent> {
        return intents
    }

    fun setState(path: FolderPath, multiselect: Boolean) {
        setPath(path)
        setMultiselect(multiselect)
        // Must run last, because setPath forces VISIBLE and this call replaces that from the
        // stored path and flag.
        updateBreadcrumbVisibility()
    }

    private fun setMultiselect(multiselect: Boolean) {
        this.multiselect = multiselect
    }

    private fun setPath(newPath: FolderPath) {
        if (newPath == path) return  // Already set.

        val origPath = newPath.copy()
        path = origPath
        if (origPath != null) {
            breadcrumbsView.visibility = View.VISIBLE
            // One crumb per path entry, carrying the path that pathToParent gives for that entry,
            // which a tap opens.
            val breadcrumbItems = origPath.entries.map {
                FolderBreadcrumbItem(it.name, origPath.pathToParent(it))
            }
            breadcrumbsView.setItems(breadcrumbItems.toMutableList())
        }
    }

    private fun updateBreadcrumbVisibility() {
        // A null path counts as size 0, so an unset path and a single-entry path both count as
        // root.
        val isRoot: Boolean = (path?.entries?.size ?: 0) <= 1
        val isVisibleAccordingToHideRootRule: Boolean = hideRoot.not() || !isRoot

        // Example: hideRoot true with a one-entry path gives GONE; a deeper path in multiselect
        // gives INVISIBLE.
        val visibility: Int = when {
            isVisibleAccordingToHideRootRule && multiselect -> View.INVISIBLE
            isVisibleAccordingToHideRootRule && !multiselect -> View.VISIBLE
            else -> View.GONE
        }
        breadcrumbsView.visibility = visibility
    }

    sealed class Intent {
        class OpenFolder(val folderPath: FolderPath) : Intent()
    }
}
