/*
 * RxJava mapper that turns each emitted FoldersModel into its entries, handing back the model's
 * own list.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository
import io.reactivex.rxjava3.functions.Function

internal class EntriesExtractor : Function<FoldersViewRepository.FoldersModel, List<FoldersViewRepository.Entry>> {

    override fun apply(foldersModel: FoldersViewRepository.FoldersModel): List<FoldersViewRepository.Entry> {
        return foldersModel.entries
    }
}
