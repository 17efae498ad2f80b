/*
 * Runs a root check off the main thread and shows a warning dialog on the main thread when the
 * device is found rooted. start first asks the dialog whether it is enabled, then detectRoot
 * queries the repository, records the result for analytics and turns any failure into a reported
 * non-fatal error and a false result. create builds the usual chain: a one-day cache over the
 * context-based check.
 */
package com.gallavio.client.controller

import app.display.BaseScreen
import com.gallavio.util.NonFatalErrorReporter
import com.gallavio.util.NonFatalError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Controller to detect root modifications, if any.
 */
class RootDetectionController(
    private val rootDetectionRepository: RootDetectionRepository,
    private val rootDetectionDialog: RootDetectionDialog,
    private val rootDetectionAnalytics: RootDetectionAnalytics,
    private val nonFatalErrorI: NonFatalErrorReporter,
) {

    /**
     * Lets only a true result through, so a false result completes the Maybe empty and no dialog
     * appears.
     */
    private object RootDetectedPredicate : Predicate<Boolean> {
        override fun test(isRooted: Boolean): Boolean = isRooted
    }

    private fun detectRoot(): Boolean = try { rootDetectionRepository
            .isRooted()
            .also { rootDetectionAnalytics.recordRootStatus(it) }
    } catch (e: Throwable) {
        nonFatalErrorI.recordException(e)
        false
    }

    fun start() {
        // When the dialog is disabled or dismissed for good, no detection runs and nothing is
        // recorded.
        if (rootDetectionDialog.isEnabled()) Maybe
            .fromCallable { detectRoot() }
            .subscribeOn(Schedulers.io())
            .filter(RootDetectedPredicate)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rootDetectionDialog.show() }, { nonFatalErrorI.recordException(it) })
    }

    companion object {

        /**
         * Prefer this method to initialize and wire up the controller.
         */
        @JvmStatic
        fun create(screen: BaseScreen): RootDetectionController {
            val uiScreen = screen.uiScreen
            val contextRepository = ContextRootDetectionRepository(uiScreen)
            val cachedRepository = CachedRootDetectionRepository(contextRepository)
            val dialog = RootDetectionDialogImpl(screen)
            val analytics = RootDetectionAnalytics2()
            val nonFatal = NonFatalError.create("RootDetector", null)
            return RootDetectionController(cachedRepository, dialog, analytics, nonFatal)
        }
    }
}
