/*
 * Unlike the other effects here, this takes the share link string itself rather than an entry
 * list. It turns the link into a LinkReady result, followed by a SHARE analytics event whose item
 * extra is ITEM_FOLDERS; no entries are involved.
 */
package com.gallavio.folders.ui

import tracking.AnalyticsParams
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal object ShareFolderEffects :
    Function<String, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: String) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.LinkReady(it),
            FoldersViewModel.Result.Analytics(
                Event.SHARE,
                AnalyticsParams().apply {
                    put(ExtraKey.ITEM, ExtraValue.ITEM_FOLDERS)
                },
            ),
        )
}
