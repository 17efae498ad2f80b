/*
 * Runs media imports by giving a MediaAccessChecker a size limiter chosen from the ImportMode. The
 * first-time path checks the very-first-sync flag and the account's media state, then picks full
 * or no import from customization. The on-demand path runs a given mode and then posts a UI
 * update. Both paths run on the io scheduler and log errors.
 */
package com.gallavio.uploadall

import android.content.Context
import app.bus.Bus
import com.gallavio.android.source.media.MediaAccessChecker
import com.gallavio.android.source.media.MediaSourcePlugin
import com.gallavio.android.source.media.SizeLimiter
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.AlveLinUpdateUIMessage
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Runs the import of the existing media files, on the very first sync or on request.
 */
class BackupImporter (
    private val checker: ImportStatus,
    private val context: Context,
    private val controller: Controller
) : ImportRunner {

    /**
     * Resolved on first use, inside the import action on the io thread; a source of another type
     * makes the cast throw there, and the error reaches the error handler.
     */
    private val mediaSourcePlugin: MediaSourcePlugin by lazy {
        controller.taskQueue.getSourceById(2048) as MediaSourcePlugin
    }

    /**
     * The flag is reset whenever the chain completes: when the flag is false, when the inner
     * filter drops the value, or when the mode is NoImport. Only an error leaves it set, and no UI
     * message is posted on this path.
     */
    override fun performFirstTimeImport(): Disposable {
        return checker.getConfigFlag()
            .filter { it }
            .subscribeOn(Schedulers.io())
            // Check for having media when the flag is true
            .flatMapCompletable {
                checker.hasAtLeastOneMedia()
                    .filter { it } // Perform import only if the user has no media yet
                    .map { controller.customization.isImportAllOnFirstScan() } // Get import mode
                    .map {
                        // Map import mode to enum
                        if (it) {
                            ImportMode.FullImport
                        } else {
                            ImportMode.NoImport
                        }
                    }
                    .flatMapCompletable { buildImportCompletable(it) }
            }
            .subscribe({ checker.resetConfigFlag() }, RxUtils.LOG_ERROR)
    }

    override fun performImport(importMode: ImportMode) : Disposable {
        return buildImportCompletable(importMode)
            .subscribeOn(Schedulers.io())
            .subscribe({ notifyImportFinished() }, RxUtils.LOG_ERROR)
    }

    private fun notifyImportFinished() {
        sendAlveLinUpdate()
    }

    private fun sendAlveLinUpdate() {
        Bus.post(AlveLinUpdateUIMessage())
    }

    private fun buildImportCompletable(importMode: ImportMode) : Completable {
        return Completable.fromAction {
            if (importMode.isFullImport) {
                val mediaAccessChecker = MediaAccessChecker(mediaSourcePlugin, controller, context)
                mediaAccessChecker.hasPermissions(SizeLimiter.UnlimitedSizeLimiter())
            } else if (importMode.isSmartImport) {
                // The cast cannot fail, since isSmartImport is true only for Smart.
                val smartSize = (importMode as ImportMode.Smart).size
                val mediaAccessChecker = MediaAccessChecker(mediaSourcePlugin, controller, context)
                mediaAccessChecker.hasPermissions(SizeLimiter.BudgetSizeLimiter(smartSize))
            }
        }
    }

}
