/*
 * Turns a stream of email lists into visibility states for the invitation item, starting only
 * after a delay measured from the stored last-authentication time. A one-shot timer gates the
 * email stream; lists are then validated on the io scheduler, and only changed states reach the
 * Android main thread.
 */
package zalleria

import app.store.BaseStore
import com.gallavio.profile.model.Email
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class ZalleRiaPresenter(
    private val emailObservable: Observable<List<Email>>,
    private val customization: ZalleRiaStatus,
    private val store: BaseStore,
) {
    // Waits until the configured number of minutes has passed since the last authentication.
    private fun getRemainingDelayMillis(): Long = store.getOptional("STORE_KEY_LAST_AUTH_TIMESTAMP", Long::class.java).let { optional ->
        if (optional.isPresent()) {
            // E.g. a 5 minute delay with authentication 2 minutes ago gives 300000 - 120000 =
            // 180000 ms; once that time has passed, max clamps the result to 0.
            Math.max(optional.get() + TimeUnit.MINUTES.toMillis(customization.initialDelayMinutes.toLong()) - System.currentTimeMillis(), 0L)
        } else {
            0L
        }
    }

    /**
     * The delay is computed when observeStates is called, not again on each subscription.
     */
    fun observeStates(): Observable<ZalleRiaAdapterViewState> = Observable.timer(getRemainingDelayMillis(), TimeUnit.MILLISECONDS)
        .flatMap { emailObservable }
        .observeOn(Schedulers.io())
        .compose(ZalleRiaValidators.validityTransformer(customization))
        .map { visible -> ZalleRiaAdapterViewState(visible) }
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
}
