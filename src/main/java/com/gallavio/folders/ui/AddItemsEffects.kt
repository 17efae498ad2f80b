/*
 * Turns the entries reloaded after files are added to a folder into three results, handed to
 * fromVarargs in this order: the target folder with those entries, a message built from
 * messageKey, and a FOLDERS_ADD_ITEMS analytics event tagged with the item source.
 */
package com.gallavio.folders.ui

import tracking.AnalyticsParams
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import app.analytics.EventExtras

internal class AddItemsEffects(
    private val action: FoldersViewModel.Action,
    private val messageKey: String,
) : Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result
                .FolderLoaded((action as FoldersViewModel.Action.AddFilesToFolder).toFolderPath, it),
            FoldersViewModel.Result.Message(messageKey),
            FoldersViewModel.Result.Analytics(
                Event.FOLDERS_ADD_ITEMS,
                AnalyticsParams().apply {
                    // The cast in the first argument smart-casts action, which is why
                    // action.itemsTag compiles here. Any action other than AddFilesToFolder makes
                    // apply throw ClassCastException.
                    put(
                        ExtraKey.ITEM,
                        EventExtras.itemExtraForSource(action.itemsTag),
                    )
                },
            ),
        )
}
