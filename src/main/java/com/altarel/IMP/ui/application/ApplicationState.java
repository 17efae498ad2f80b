/*
 * Keeps process-wide references to the Application, the current FragmentActivity and that
 * activity's PermissionRequestManager in a lazily created singleton, so code without a Context can
 * reach them. The Context-style getters forward to the Application. UI work, fragment access and
 * permission calls go through the current activity or manager, and they do nothing, return null or
 * return false when none is set. Changes to activity state are synchronized on the instance. A
 * posted UI action is discarded if the activity it was posted for has been replaced or cleared
 * before it runs.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class ApplicationState {
    /**
     * Created on the first getInstance call and never reassigned afterwards.
     */
    private static ApplicationState instance;
    private volatile FragmentActivity activity;
    private volatile Application application;
    private volatile PermissionRequestManager permissionManager;
    /**
     * Set by finishActivity and cleared only by setActivity, so isFinishedOrDestroyed reports true
     * from a finish request until a new activity registers, even before Activity.isFinishing turns
     * true.
     */
    private volatile boolean finishing;

    public static ApplicationState getInstance() {
        if (instance == null) {
            instance = new ApplicationState();
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * setApplication must have run first; this and the other forwarding getters dereference
     * application directly and throw NullPointerException otherwise.
     */
    public Object getSystemService(String name) {
        return application.getSystemService(name);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void sendBroadcast(Intent intent) {
        application.sendBroadcast(intent);
    }

    /**
     * Clears only when the given instance is still the current one, so a late teardown of an older
     * activity cannot drop a newer activity that has already registered.
     */
    public final synchronized void clearActivity(FragmentActivity someActivity) {
        if (activity == someActivity) {
            activity = null;
        }

    }

    public final synchronized void setPermissionManager(PermissionRequestManager pManager) {
        permissionManager = pManager;
    }

    /**
     * With no current activity the action is dropped, not queued; otherwise it is wrapped so it
     * runs only if the same activity is still current when the UI thread reaches it.
     */
    public final synchronized void runOnUiThread(Runnable action) {
        if (activity != null) {
            activity.runOnUiThread(new ActivityBoundRunnable(action, activity));
        }
    }

    public void requestPermission(String permission, PermissionRequestManager.PermissionResultCallback permissionResultCallback) {
        // Read once into a local so a concurrent setPermissionManager(null) cannot null it between
        // the check and the call; with no manager the request is dropped and the callback never
        // fires.
        PermissionRequestManager manager = permissionManager;
        if (manager != null) {
            manager.requestPermission(permission, permissionResultCallback);
        }
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }

    public final synchronized void setActivity(FragmentActivity activity) {

        // A newly registered activity starts as not finishing; passing null clears the activity
        // and resets the flag as well.
        finishing = false;
        this.activity = activity;
    }

    public final boolean isPermissionGranted(String permission) {
        PermissionRequestManager manager = permissionManager;
        // False when no manager is registered; otherwise the manager's own test decides.
        return manager != null && manager.isPermissionGranted(permission);
    }

    public ApplicationInfo getApplicationInfo() {
        return application.getApplicationInfo();
    }

    public AssetManager getAssets() {
        return application.getAssets();
    }

    public Context getBaseContext() {
        return application.getBaseContext();
    }

    public ContentResolver getContentResolver() {
        return application.getContentResolver();
    }

    public File getFilesDir() {
        return application.getFilesDir();
    }

    /**
     * Null when no activity is set, so callers must check the result before use.
     */
    public final FragmentManager getSupportFragmentManager() {
        FragmentManager fm = null;
        if (activity != null) {
            fm = activity.getSupportFragmentManager();
        }
        return fm;
    }

    public final Activity getActivity() {
        return activity;
    }


    public PackageManager getPackageManager() {
        return application.getPackageManager();
    }

    public String getPackageName() {
        return application.getPackageName();
    }

    public Resources getResources() {
        return application.getResources();
    }

    public final synchronized boolean isFinishedOrDestroyed() {

        // A null activity counts as finished, and the finishing flag covers the gap between
        // finishActivity and the platform reporting isFinishing.
        return (activity == null || finishing || activity.isFinishing()
                || activity.isDestroyed());
    }

    public final synchronized void finishActivity() {
        // The flag is set even when there is no activity; finish is skipped when the activity
        // already reports isFinishing.
        finishing = true;
        if (activity != null && !activity.isFinishing())
            activity.finish();
    }

    /**
     * Pairs an action with the activity that was current when it was posted.
     */
    private final class ActivityBoundRunnable implements Runnable {
        private Activity activity;
        private Runnable runnable;

        public ActivityBoundRunnable(Runnable runnable, Activity activity) {
            this.runnable = runnable;
            this.activity = activity;
        }

        @Override
        public void run() {
            // Identity check under the outer instance's lock; if the activity was cleared or
            // replaced after posting, the action is skipped.
            synchronized (ApplicationState.this) {
                if (ApplicationState.this.activity != activity) {
                    return;
                }
            }

            // Exceptions from the action are printed and swallowed, so they do not propagate into
            // the UI thread's message loop.
            try {
                runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
