package com.gallavio.util.rx;

import android.database.Cursor;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

/**
 * Streams the rows of a cursor, one item per row, and closes the cursor when the stream ends or
 * is disposed.
 */
public final class RxCursor {

    private RxCursor() {
    }

    /** The records of a table cursor. */
    public static Observable<Record> toObservable(Cursor2 cursor) {
        return Observable.using(() -> cursor, c -> Observable.create(emitter -> {
            while (!emitter.isDisposed() && c.hasMoreElements()) {
                emitter.onNext(c.nextElement());
            }
            emitter.onComplete();
        }), Cursor2::close);
    }

    public static Flowable<Record> toFlowable(Cursor2 cursor) {
        return toObservable(cursor).toFlowable(BackpressureStrategy.BUFFER);
    }

    public static Observable<Record> from(Cursor2 cursor) {
        return toObservable(cursor);
    }

    public static Observable<Record> fromCursor(Cursor2 cursor) {
        return toObservable(cursor);
    }

    /** Each row of an Android cursor, mapped while the cursor stands on it. */
    public static <T> Observable<T> fromMapped(Cursor cursor, Function<Cursor, T> mapper) {
        return Observable.using(() -> cursor, c -> Observable.<T>create(emitter -> {
            while (!emitter.isDisposed() && c.moveToNext()) {
                emitter.onNext(mapper.apply(c));
            }
            emitter.onComplete();
        }), Cursor::close);
    }
}
