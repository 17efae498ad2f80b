package com.gallavio.util.smsbackup;

import java.io.Serializable;
import java.util.Objects;

/**
 * An installed application as the app list backup keeps it: package name and label. Entries are
 * equal when both are equal, so a restored list can be matched against the installed one.
 */
public class AppEntry implements Serializable {

    private final String packageName;
    private final String applicationName;

    public AppEntry(String packageName, String applicationName) {
        this.packageName = packageName;
        this.applicationName = applicationName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppEntry)) {
            return false;
        }
        AppEntry other = (AppEntry) o;
        return Objects.equals(packageName, other.packageName)
                && Objects.equals(applicationName, other.applicationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, applicationName);
    }
}
