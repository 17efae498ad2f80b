package com.gallavio.android;

import android.content.Context;

import com.gallavio.platform.PlatformEnvironmentImpl;

import app.dialog.PlatformEnvironment;

/**
 * The app's own directories. A source asks for them while it is built, before it is given its
 * context; the application's context answers then.
 */
public final class AppPaths {

    private AppPaths() {
    }

    public static String getCachePath(Context context) {
        Context known = context != null ? context
                : ((PlatformEnvironmentImpl) PlatformEnvironment.getEnvironment()).getContext();
        return UiUtils.getCachePath(known);
    }
}
