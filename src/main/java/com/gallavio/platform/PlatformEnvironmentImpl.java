/*
 * Holds the application Context and database name that the PlatformInfo getters read; both are set
 * together by init. getVendor and getFileProviderAuthority read no stored state, so they work
 * before init, while getCachePath goes through getContext and shares its exception.
 */
package com.gallavio.platform;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.gallavio.android.UiUtils;

import app.dialog.PlatformInfo;

/**
 * init must run before any getter that reaches the context or dbName. Until then, getContext,
 * getCachePath and getDbName throw IllegalStateException.
 */
public class PlatformEnvironmentImpl implements PlatformInfo {

    private Context context;
    private String dbName;

    @Override
    public String getVendor() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getCachePath() {
        return UiUtils.getCachePath(getContext());
    }

    @Override
    @NonNull
    public String getFileProviderAuthority() {
        return "com.ethiotelecom.androidsync.fileprovider";
    }

    @Override
    public String getDbName() {
        if (dbName == null) {
            throw new IllegalStateException("dbName is null. Make sure the init method is called first");
        }

        return dbName;
    }

    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("Context is null. Make sure the init method is called first");
        }

        return context;
    }

    /**
     * Accepts any values and a later call replaces both; a null argument leaves the matching
     * getter throwing as if init had never run.
     */
    public void init(Context applicationContext, String dbName) {
        this.context = applicationContext;
        this.dbName = dbName;
    }
}
