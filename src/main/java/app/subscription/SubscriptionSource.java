package app.subscription;

import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.rxjava3.core.l_2;

/**
 * Supplies the current subscription. CachedSubscriptionSource adds an offline check.
 */
public interface SubscriptionSource {

    l_2<SubscriptionAPIWrapper> getSubscription();

}
