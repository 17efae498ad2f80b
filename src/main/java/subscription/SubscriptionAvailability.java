/*
 * Answers true only when subscriptions are enabled in the configuration and the subscription
 * source returns a wrapper whose error code is "SUB-1002"; every other outcome yields false.
 */
package subscription;

import app.subscription.SubscriptionSource;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import functional.BundleSupplier;

import io.reactivex.rxjava3.core.Single;

public class SubscriptionAvailability implements BundleSupplier<Single<Boolean>> {

    private final SubscriptionSource subscriptionManager;

    private final Configuration configuration;

    public SubscriptionAvailability(
        SubscriptionSource subscriptionManager, Configuration configuration
    ) {
        this.subscriptionManager = subscriptionManager;
        this.configuration = configuration;
    }

    private boolean hasSubscriptionError(SubscriptionAPIWrapper wrapper) {
        if (wrapper.getError() == null) {
            return false;
        } else {
            return wrapper.getError().getCode().equals("SUB-1002");
        }
    }

    @Override
    public Single<Boolean> get() {
        boolean enabled = this.configuration.isSubscriptionsEnabled();
        // A disabled configuration answers false without querying the subscription source.
        if (!enabled) {
            return Single.just(false);
        }
        // No error, a different code, or a stream error all map to false. A null code throws
        // inside the filter, and that is also turned into false.
        return this.subscriptionManager.getSubscription()
                .filter(this::hasSubscriptionError)
                .map(wrapper -> true)
                .switchIfEmpty(Single.just(false))
                .onErrorReturnItem(false);
    }
}
