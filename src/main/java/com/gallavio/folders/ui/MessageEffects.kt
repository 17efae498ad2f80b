/*
 * Pairs the reloaded entries, as EntriesLoaded, with a Message built from the key given at
 * construction. Unlike the fixed-key objects here, it needs no action and reports no path.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class MessageEffects(
    private val messageKey: String,
) : Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.EntriesLoaded(it),
            FoldersViewModel.Result.Message(messageKey),
        )
}
