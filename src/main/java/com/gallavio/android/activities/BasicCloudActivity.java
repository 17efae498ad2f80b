/*
 * Base for cloud-service screens. onCreate reads the SERVICE_NAME_PARAM extra into serviceName,
 * and attachNavigator sends a screen-tracking event that carries this name under the CLOUD key.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import analytics.AnalyticsManager;

import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.util.Logger;

import tracking.AnalyticsParams;

public abstract class BasicCloudActivity extends ScreenBasicFragmentActivity {

    /**
     * Service name attached to analytics events
     */
    protected String serviceName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras or no such key, the error is logged and serviceName stays null, so the
        // tracked event carries a null cloud value.
        if(extras == null || !extras.containsKey("SERVICE_NAME_PARAM")) {
            Logger.errorWith("BasicCloudActivity","Service name param not found");
            return;
        }
        this.serviceName = extras.getString("SERVICE_NAME_PARAM");
    }

    @Override
    protected void attachNavigator(Activity activity) {
        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put(ExtraKey.CLOUD, serviceName);
        AnalyticsManager.monitor.trackScreen(activity, analyticsParams);
    }
}
