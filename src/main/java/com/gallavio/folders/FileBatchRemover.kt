package com.gallavio.folders

import io.reactivex.rxjava3.core.a_2

interface FileBatchRemover {

    /**
     * Takes a set, so each guid appears at most once per call.
     */
    fun removeFiles(fileGuids: Set<String>): a_2
}
