/*
 * Exposes an RxJava subscription and a shared millisecond unit constant.
 */
package app.transfer;

import java.util.concurrent.TimeUnit;

public interface DisposableHolder {

    io.reactivex.rxjava3.disposables.Disposable getSubscription();

    TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
}
