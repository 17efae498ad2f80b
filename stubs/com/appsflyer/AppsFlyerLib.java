// Stand-in for the AppsFlyer attribution SDK (not on Maven Central). There is no attribution
// server here: once started, the listener hears that no conversion data is available.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener listener;
    private boolean debugLog;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        listener = conversionListener;
        return this;
    }

    public void start(Application application) {
        if (devKey == null) {
            throw new IllegalStateException("AppsFlyer is not initialized");
        }
        if (listener != null) {
            listener.onConversionDataFail("no attribution service");
        }
    }

    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
        if (enabled) {
            Log.d("AppsFlyer", "debug log on");
        }
    }
}
