// Stand-in for the Facebook SDK's app events logger (not served as a working package). Events stay
// in this process: they are written to the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private final String packageName;

    private AppEventsLogger(Context context) {
        this.packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEventsLogger", packageName + " event " + eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i("AppEventsLogger", packageName + " event " + eventName + " value " + valueToSum + " " + parameters);
    }

    /** Records the device's push registration id for the app events. */
    public static void d(String registrationId) {
        Log.i("AppEventsLogger", "push registration id " + registrationId);
    }
}
