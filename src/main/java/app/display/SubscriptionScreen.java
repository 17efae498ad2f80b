/*
 * Screen contract that receives available plans, the subscription state and an hmsAvailable flag,
 * and can close itself.
 */
package app.display;

import com.gallavio.subscription.model.Plan;

import app.account.SubscriptionState;

import java.util.Vector;

public interface SubscriptionScreen extends BaseScreen {

    void setSubscriptions(Vector<Plan> plans, SubscriptionState subscriptionState, boolean hmsAvailable);
    void close();
}
