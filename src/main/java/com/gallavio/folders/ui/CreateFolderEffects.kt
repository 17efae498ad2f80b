/*
 * Maps the entry list reloaded after a folder is created into three results: an EntriesLoaded, the
 * folder-create success message key, and a FOLDERS_CREATE analytics event sent with no extra
 * params.
 */
package com.gallavio.folders.ui

import com.gallavio.analytics.constants.Event
import com.gallavio.folders.FoldersViewRepository.Entry
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal object CreateFolderEffects :
    Function<List<Entry>, Observable<out FoldersViewModel.Result>> {
    override fun apply(it: List<Entry>) =
        fromVarargs<FoldersViewModel.Result>(
            FoldersViewModel.Result.EntriesLoaded(it),
            FoldersViewModel.Result.Message("single_folder_create_success_message"),
            FoldersViewModel.Result.Analytics(Event.FOLDERS_CREATE),
        )
}
