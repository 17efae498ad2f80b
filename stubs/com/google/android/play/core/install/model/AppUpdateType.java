// Stand-in for Play Core's update types (Play Core is not on Maven Central), with the values
// appupdate.AppUpdateInfo reads (0 flexible, 1 immediate).
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
