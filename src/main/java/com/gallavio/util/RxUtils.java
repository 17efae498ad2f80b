package com.gallavio.util;

import java.util.List;

import androidx.annotation.Nullable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

/**
 * Shared callbacks and helpers for Rx subscriptions: do-nothing actions and consumers, error
 * handlers that log instead of crashing, and small operators.
 */
public final class RxUtils {

    private static final String TAG = "RxUtils";

    /** Does nothing, for completions that need no follow-up. */
    public static final Action emptyAction = () -> {
    };
    public static final Action EMPTY_ACTION = emptyAction;
    public static final Action NO_OP = emptyAction;

    public static final Runnable emptyRunnable = () -> {
    };

    /** Logs the error with its stack trace. */
    public static final Consumer<Throwable> logError =
            t -> Logger.errorWithCause(TAG, () -> "Unhandled error in Rx chain", t);
    public static final Consumer<Throwable> LOG_ERROR = logError;
    public static final Consumer<Throwable> ERROR_CONSUMER = logError;
    public static final Consumer<Throwable> DEFAULT_ERROR_HANDLER = logError;
    public static final Consumer<Throwable> defaultErrorHandler = logError;

    /** Drops the error, logging only its message at debug level. */
    public static final Consumer<Throwable> ignoreError =
            t -> Logger.debugWith(TAG, () -> "Ignored error: " + t);

    public static final Predicate<Boolean> isTrue = value -> value != null && value;

    private RxUtils() {
    }

    public static <T> Consumer<T> nothingConsumer() {
        return value -> {
        };
    }

    public static <T> Consumer<T> noOpConsumer() {
        return nothingConsumer();
    }

    /** Emits the value, or completes empty when it is null. */
    public static <T> Maybe<T> nullableToMaybe(@Nullable T value) {
        return value == null ? Maybe.empty() : Maybe.just(value);
    }

    /** Disposes the disposable if there is one; returns null for the caller's field. */
    public static <D extends Disposable> D disposeAndNull(D disposable) {
        dispose(disposable);
        return null;
    }

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /** For each value after the first, whether it is greater than the one before. */
    public static Observable<Boolean> isIncreasing(Observable<Long> values) {
        return values.buffer(2, 1)
                .filter(pair -> pair.size() == 2)
                .map((List<Long> pair) -> pair.get(1) > pair.get(0));
    }
}
