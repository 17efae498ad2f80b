package com.gallavio.client.account;

import com.gallavio.subscription.model.Plan;

/**
 * A plan as the subscription/plan get call returns it, built field by field from the response.
 */
public class SubscriptionPlan extends Plan {

    public SubscriptionPlan(String name, String displayName, String description, String messageCode,
                            double price, boolean activateable, String currency, String quota,
                            String period, boolean isDefault, boolean autoRenewal) {
        setName(name);
        setDisplayname(displayName);
        setDescription(description);
        setMessagecode(messageCode);
        setPrice(price);
        setActivateable(activateable);
        setCurrency(currency);
        setQuota(quota);
        setPeriod(period);
        setDefault(isDefault);
        setAutoRenewal(autoRenewal);
    }
}
