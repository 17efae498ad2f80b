// Stand-in for the Swrve SDK's notification settings (not on Maven Central); builder members use
// the names of its caller (CustomApplication).
package com.swrve.sdk;

import android.app.Activity;
import android.app.NotificationChannel;

public class SwrveNotificationConfig {

    public final int iconDrawableId;
    public final int iconMaterialDrawableId;
    public final NotificationChannel channel;
    public final Class<? extends Activity> activityClass;

    SwrveNotificationConfig(Builder builder) {
        iconDrawableId = builder.iconDrawableId;
        iconMaterialDrawableId = builder.iconMaterialDrawableId;
        channel = builder.channel;
        activityClass = builder.activityClass;
    }

    public static class Builder {
        private final int iconDrawableId;
        private final int iconMaterialDrawableId;
        private final NotificationChannel channel;
        private Class<? extends Activity> activityClass;

        public Builder(int iconDrawableId, int iconMaterialDrawableId, NotificationChannel channel) {
            this.iconDrawableId = iconDrawableId;
            this.iconMaterialDrawableId = iconMaterialDrawableId;
            this.channel = channel;
        }

        /** The activity that a tapped notification opens. */
        public Builder i(Class<? extends Activity> activity) {
            activityClass = activity;
            return this;
        }

        public SwrveNotificationConfig j() {
            return new SwrveNotificationConfig(this);
        }
    }
}
