/*
 * Reports whether the com.google.android.apps.docs package is installed and enabled, using the
 * context's package manager.
 */
package app.dialog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DocsAppChecker implements AppEnabledCheck {
    private final Context context;

    public DocsAppChecker(Context context) {
        this.context = context;
    }

    private boolean isPackageEnabled(String packageName, PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed counts as unavailable, not as an error.
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        return isPackageEnabled("com.google.android.apps.docs", context.getPackageManager());
    }
}
