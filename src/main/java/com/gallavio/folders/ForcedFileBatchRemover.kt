/*
 * Batch removal contract over a set of file guids, plus a bwsForced flag on each call.
 */
package com.gallavio.folders

import io.reactivex.rxjava3.core.Completable

interface ForcedFileBatchRemover {

    fun removeFiles(fileGuids: Set<String>, bwsForced: Boolean): Completable
}
