package com.gallavio.folders

import io.reactivex.rxjava3.core.a_2

interface ForcedFileBatchRemover {

    /**
     * Same call as FileBatchRemover, plus a bwsForced flag given per call.
     */
    fun removeFiles(fileGuids: Set<String>, bwsForced: Boolean): a_2
}
