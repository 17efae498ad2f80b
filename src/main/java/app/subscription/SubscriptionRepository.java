/*
 * Stores one subscription in the base store under a fixed key and reads it back asynchronously.
 */
package app.subscription;

import app.store.BaseStore;

import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.rxjava3.core.Maybe;

public class SubscriptionRepository {
    private final BaseStore store;

    private static final String KEY = "subscription_repository";

    public SubscriptionRepository(BaseStore store) {
        this.store = store;
    }

    public Maybe<SubscriptionAPIWrapper> getSubscription() {
        return store.getAsync(KEY, SubscriptionAPIWrapper.class);
    }

    public void saveSubscription(SubscriptionAPIWrapper subscription) {
        // Every save overwrites the single entry under KEY.
        store.put(KEY, subscription);
    }
}
