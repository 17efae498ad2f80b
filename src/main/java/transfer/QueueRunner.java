/*
 * Runs one delayed maintenance pass over a transfer queue on the IO scheduler: after the delay it
 * resets the queue and then clears completed items.
 */
package transfer;

import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class QueueRunner {
    private final TransferQueue queue;

    private QueueRunner(TransferQueue queue) {
        this.queue = queue;
    }

    private void onTick(Long l) throws Throwable {
        queue.reset();
        queue.clearCompleted();
    }

    public static QueueRunner create(TransferQueue queue) {
        return new QueueRunner(queue);
    }

    public Disposable start() {
        return startDelayed(0, TimeUnit.SECONDS);
    }

    /**
     * Observable.timer emits once, so each call gives exactly one pass; disposing the returned
     * handle before the delay cancels it, and errors from onTick go to RxUtils.logError.
     */
    public Disposable startDelayed(long delay, TimeUnit unit) {
        return Observable.timer(delay, unit, Schedulers.io())
                .subscribe(l -> onTick(l), RxUtils.logError);
    }
}
