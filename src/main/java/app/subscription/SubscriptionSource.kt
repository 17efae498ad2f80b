/*
 * Supplies the subscription as a Maybe, so a source may complete empty.
 */
package app.subscription

import com.gallavio.subscription.model.SubscriptionAPIWrapper
import io.reactivex.rxjava3.core.Maybe

interface SubscriptionSource {
    fun getSubscription(): Maybe<SubscriptionAPIWrapper>;
}
