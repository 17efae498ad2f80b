package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository
import functions.Mapper

/**
 * Returns the model's own entries list as is, with no filtering.
 */
internal class EntriesExtractor : Mapper<FoldersViewRepository.FoldersModel, List<FoldersViewRepository.Entry>> {

    override fun apply(foldersModel: FoldersViewRepository.FoldersModel): List<FoldersViewRepository.Entry> {
        return foldersModel.entries
    }
}
