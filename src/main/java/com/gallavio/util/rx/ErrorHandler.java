package com.gallavio.util.rx;

import com.gallavio.util.Logger;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * The app-wide handler for errors that Rx cannot deliver to a subscriber (RxJavaPlugins): they are
 * logged, with the wrapped cause of an UndeliverableException, instead of crashing the process.
 */
public class ErrorHandler implements Consumer<Throwable> {

    private static final String TAG_LOG = "RxErrorHandler";

    @Override
    public void accept(Throwable throwable) {
        Throwable error = throwable instanceof UndeliverableException && throwable.getCause() != null
                ? throwable.getCause() : throwable;
        Logger.errorWithCause(TAG_LOG, () -> "Undeliverable Rx error", error);
    }
}
