package com.gallavio.android.work

import androidx.work.ListenableWorker
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Callable

class ForegroundTaskRunner {
    companion object {
        // Runs the task and calls reschedule when it asks to be retried
        fun runForeground(foregroundTask: Single<ListenableWorker.Result>, reschedule: Action) {
            // Any result other than retry is ignored. Errors go only to RxUtils.logError, so a
            // failing task never calls reschedule.
            foregroundTask.subscribeOn(Schedulers.io()).subscribe(
                {result ->
                    if (result == ListenableWorker.Result.retry()) {
                        reschedule.run()
                    }
                },
                RxUtils.logError
            )
        }

        /**
         * The callable runs only once runForeground subscribes, not when the Single is created.
         */
        fun runForegroundCallable(foregroundTask: Callable<ListenableWorker.Result>, reschedule: Action) {
            val single = Single.fromCallable(foregroundTask)
            runForeground(single, reschedule)
        }
    }
}
