package com.gallavio.android.work

import androidx.work.ListenableWorker
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Callable

class ForegroundTaskRunner {
    companion object {
        // Runs the task and calls backgroundTaskRunner when it asks to be retried
        fun runSingle(foregroundTask: Single<ListenableWorker.Result>, backgroundTaskRunner: Action) {
            // Any result other than retry is ignored. Errors go only to RxUtils.logError, so a
            // failing task never calls backgroundTaskRunner.
            foregroundTask.subscribeOn(Schedulers.io()).subscribe(
                {result ->
                    if (result == ListenableWorker.Result.retry()) {
                        backgroundTaskRunner.run()
                    }
                },
                RxUtils.logError
            )
        }

        /**
         * The callable runs only once runSingle subscribes, not when the Single is created.
         */
        fun run(foregroundTask: Callable<ListenableWorker.Result>, backgroundTaskRunner: Action) {
            val single = Single.fromCallable(foregroundTask)
            runSingle(single, backgroundTaskRunner)
        }
    }
}
