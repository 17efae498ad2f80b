/*
 * After a share link is created for the shown path, emits three results in order. First comes that
 * path marked as shared, with the reloaded entries. Then the link passed in at construction, as
 * LinkReady. Last is a SHARE analytics event with ITEM_FOLDERS as the item extra.
 */
package com.gallavio.folders.ui

import tracking.AnalyticsParams
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class ShareItemsEffects(
    private val action: FoldersViewModel.Action,
    private val link: String,
) : Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    /**
     * The action must be a CreateShareLink. shared(true) is applied to its fromPath so the loaded
     * folder is reported as shared.
     */
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result
                .FolderLoaded((action as FoldersViewModel.Action.CreateShareLink).fromPath.shared(true), it),
            FoldersViewModel.Result.LinkReady(link),
            FoldersViewModel.Result.Analytics(
                Event.SHARE,
                AnalyticsParams().apply {
                    put(ExtraKey.ITEM, ExtraValue.ITEM_FOLDERS)
                },
            ),
        )
}
