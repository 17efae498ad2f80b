/*
 * Contract that takes a set of file guids and returns an RxJava Completable.
 */
package com.gallavio.folders

import io.reactivex.rxjava3.core.Completable

interface FileBatchRemover {

    fun removeFiles(fileGuids: Set<String>): Completable
}
