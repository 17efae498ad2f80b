package com.gallavio.uploadall

import io.reactivex.rxjava3.disposables.Disposable

/**
 * Each call is already running when it returns; dispose the result to stop it.
 */
interface ImportRunner {
    /**
     * Checks if client has to perform the very first sync, and eventually runs the import task,
     * and stops if import is disabled.
     */
    fun performFirstTimeImport(): Disposable

    /**
     * Runs a specific import task
     */
    fun performImport(importMode: ImportMode): Disposable
}
