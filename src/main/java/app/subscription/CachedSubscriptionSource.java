/*
 * Fetches the subscription from the remote client on the IO scheduler and saves each successful
 * result in the repository. In offline mode it completes empty without calling the client.
 */
package app.subscription;

import androidx.core.util.Supplier;

import app.subscription.plans.SubscriptionClient;

import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class CachedSubscriptionSource implements SubscriptionSource {
    private final SubscriptionClient remoteSource;
    private final SubscriptionRepository repository;
    private final Supplier<Boolean> offlineMode;

    public CachedSubscriptionSource(SubscriptionClient remoteSource, SubscriptionRepository repository, Supplier<Boolean> offlineMode) {
        this.remoteSource = remoteSource;
        this.repository = repository;
        this.offlineMode = offlineMode;
    }

    @Override
    public Maybe<SubscriptionAPIWrapper> getSubscription() {
        // Checked when getSubscription is called, not when the Maybe is subscribed.
        if (offlineMode.get()) {
            return Maybe.empty();
        }
        // The save sits in doOnSuccess, so an error leaves the stored value untouched.
        return remoteSource.getSubscription()
                .toMaybe().subscribeOn(Schedulers.io())
                .doOnSuccess(repository::saveSubscription);
    }
}
