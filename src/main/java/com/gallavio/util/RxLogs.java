/*
 * Builds error consumers and one transformer class that adds debug logging of each subscription
 * and error logging of each failure to any Rx stream type. The factory methods differ only in the
 * message they pass; those without a message argument log "Error". Everything goes through Logger,
 * so the "Subscribed" records appear only when the level is DEBUG or above.
 */
package com.gallavio.util;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.SingleTransformer;
import io.reactivex.rxjava3.functions.Consumer;

import org.reactivestreams.Publisher;

/**
 * Logging for Rx chains: error consumers and transformers that log the subscription and any error
 * under a tag, passing every value and the error itself on unchanged.
 */
public final class RxLogs {

    private RxLogs() {
    }

    public static Consumer<Throwable> logError(String tag, String message) {
        // Suited to the onError argument of subscribe; the error is logged with its stack trace at
        // ERROR level.
        return error -> Logger.error(tag, message, error);
    }

    public static <T> LogTransformer<T> logObservableTransformer(String tag) {
        // T only fixes the stream's value type at the call site, e.g.
        // compose(RxLogs.<Item>logObservableTransformer(TAG)).
        return new LogTransformer<>(tag, "Error");
    }

    public static <T> LogTransformer<T> logFlowableTransformer(String tag, String message) {
        return new LogTransformer<>(tag, message);
    }

    public static <T> LogTransformer<T> logCompletableTransformer(String tag) {
        return new LogTransformer<>(tag, "Error");
    }

    public static <T> LogTransformer<T> logErrorTransformer(String tag) {
        return new LogTransformer<>(tag, "Error");
    }

    public static <T> LogTransformer<T> logErrorTextTransformer(String tag, String message) {
        return new LogTransformer<>(tag, message);
    }

    /**
     * One transformer for every kind of stream, so a call site may compose it on any of them.
     */
    public static final class LogTransformer<T> implements ObservableTransformer<T, T>,
            FlowableTransformer<T, T>, SingleTransformer<T, T>, MaybeTransformer<T, T>,
            CompletableTransformer {
        private final String tag;
        private final String message;

        LogTransformer(String tag, String message) {
            this.tag = tag;
            this.message = message;
        }

        /**
         * Takes Object so that one method reference fits both the Disposable that most stream
         * types pass and the Subscription that Flowable passes.
         */
        private void onSubscribe(Object ignored) {
            Logger.debug(tag, "Subscribed");
        }

        private void onError(Throwable error) {
            Logger.error(tag, message, error);
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            // doOnSubscribe and doOnError run once per subscriber, so every resubscription, such
            // as one made by retry, logs again.
            return upstream.doOnSubscribe(this::onSubscribe).doOnError(this::onError);
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.doOnSubscribe(this::onSubscribe).doOnError(this::onError);
        }

        @Override
        public SingleSource<T> apply(Single<T> upstream) {
            return upstream.doOnSubscribe(this::onSubscribe).doOnError(this::onError);
        }

        @Override
        public MaybeSource<T> apply(Maybe<T> upstream) {
            return upstream.doOnSubscribe(this::onSubscribe).doOnError(this::onError);
        }

        @Override
        public CompletableSource apply(Completable upstream) {
            // T plays no part here, since a Completable carries no values.
            return upstream.doOnSubscribe(this::onSubscribe).doOnError(this::onError);
        }
    }
}
