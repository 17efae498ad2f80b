package app.subscription

import com.gallavio.subscription.model.SubscriptionAPIWrapper
import io.reactivex.rxjava3.core.l_2

/**
 * Read side shared by the cached, cache-backed and slower subscription repositories.
 */
interface SubscriptionSource {
    fun getSubscription(): l_2<SubscriptionAPIWrapper>;
}
