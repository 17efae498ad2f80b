// Stand-in for androidx.room:room-rxjava3 (not on Maven Central): the two RxRoom factories the
// upload and download queues call, on Room's own invalidation tracker.
package androidx.room.rxjava3;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;

import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class RxRoom {

    /** Emitted for each change of the observed tables. */
    public static final Object NOTHING = new Object();

    private RxRoom() {
    }

    /** Emits once on subscription and then each time one of the tables changes. */
    public static Observable<Object> createObservable(RoomDatabase database, String... tableNames) {
        return Observable.create(emitter -> {
            InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    emitter.onNext(NOTHING);
                }
            };
            database.getInvalidationTracker().addObserver(observer);
            emitter.setCancellable(() -> database.getInvalidationTracker().removeObserver(observer));
            emitter.onNext(NOTHING);
        });
    }

    /** The callable's result, read on Room's query executor at start and after each change. */
    public static <T> Flowable<T> createFlowable(RoomDatabase database, boolean inTransaction,
                                                 String[] tableNames, Callable<T> callable) {
        return createObservable(database, tableNames)
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.from(database.getQueryExecutor()))
                .concatMapMaybe(change -> Maybe.fromCallable(callable));
    }
}
