/*
 * Implements Launcher by passing each call straight to the platform: startForResult goes through
 * the Activity with its request code, and start goes through any Context.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class DefaultLauncher implements Launcher {
    @Override
    public void startForResult(final Activity activity, final Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void start(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
