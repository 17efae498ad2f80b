/*
 * Yields the subscription, or nothing, as an RxJava Maybe.
 */
package app.subscription;

import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.rxjava3.core.Maybe;

public interface SubscriptionSource {

    Maybe<SubscriptionAPIWrapper> getSubscription();

}
