/*
 * Issues runtime permission requests for one host activity and routes each result to the callback
 * registered under its request code. Request codes cycle through a fixed range, and pending
 * callbacks stay in a SparseArray until their result arrives. The names of every permission
 * requested are loaded from PreferenceStore under one key and saved back there on release. The
 * host must forward onRequestPermissionsResult to dispatchPermissionResult and call release when
 * it goes away.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.media4.PreferenceStore;

public final class PermissionRequestManager {

    /**
     * Persisted across instances: loaded in the constructor and written back in release; entries
     * are only ever added.
     */
    private List<String> requestedPermissions;
    /**
     * Holds the last issued code; nextRequestCode advances it before use, so the first request
     * gets 101.
     */
    private int requestCode = 100;
    private SparseArray<PermissionResultCallback> pendingCallbacks = new SparseArray<PermissionResultCallback>();

    private Activity activity;

    public PermissionRequestManager(TargetActivityProvider hostActivity) {
        // Construction fails at once when the provider is null or supplies no activity.
        activity = hostActivity != null ? hostActivity.getTargetActivity() : null;

        if (activity == null) {
            throw new IllegalArgumentException("PermissionRequestManager - missing handler activity");
        }

        // load the previously requested permissions
        requestedPermissions = PreferenceStore.getStringList("requested.system.permissions");
        if (requestedPermissions == null) {
            requestedPermissions = new ArrayList<String>();
        }
    }

    private int nextRequestCode() {
        // Cycles 101, 102 … 199, 100, 101, keeping codes within 100 to 199; at 199, (99 + 1) % 100
        // is 0, which gives 100.
        requestCode = 100 + (((requestCode - 100) + 1) % 100);

        return requestCode;
    }

    public void release() {
        PreferenceStore.putStringList("requested.system.permissions",
                requestedPermissions);

        // any queued requests are invalidated
        pendingCallbacks.clear();

        activity = null;
    }

    public final void dispatchPermissionResult(int requestCode,
                                               String[] permissions, int[] grantResults) {
        PermissionResultCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            // Sized to the permissions array; when grantResults is empty, as happens for a
            // cancelled request, every entry stays false.
            boolean[] results = new boolean[permissions.length];
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; ++i) {
                    results[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }

            try {
                // A failing callback cannot stop the removal below.
                callback.onRequestCompleted(permissions, results);
            } catch (Exception ex) {
                // suppress exception
            }

            // Removed after delivery, so each callback runs at most once for its request code.
            pendingCallbacks.delete(requestCode);
        }
    }

	/* ------------------------------------------------------------------------------------------------
     * Public APIs
	 * ------------------------------------------------------------------------------------------------
	 */

    public void requestPermission(String permission,
                                  PermissionResultCallback callback) {
        requestPermissions(new String[]{permission}, callback);
    }

    public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
        // A request with a null callback still uses a code but registers nothing, so its result is
        // ignored by dispatchPermissionResult.
        int localRequestCode = nextRequestCode();
        if (callback != null) {
            pendingCallbacks.append(localRequestCode, callback);
        }

        for (String permission : permissions) {
            // The contains check keeps the list free of duplicates; the list is persisted only in
            // release.
            if (!requestedPermissions.contains(permission)) {
                requestedPermissions.add(permission);
            }
        }

        // The outcome arrives later through the activity's onRequestPermissionsResult, which must
        // call dispatchPermissionResult.
        ActivityCompat.requestPermissions(activity, permissions, localRequestCode);
    }

    /** True when the permission has not been granted; the same test as isPermissionGranted. */
    public boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    // true when the permission has not been granted
    public boolean isPermissionGranted(String permission) {
        return (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED);

    }

    /**
     * The activity provider
     *
     */

    public interface TargetActivityProvider {
        Activity getTargetActivity();
    }


    /**
     * Receives the results of a permission request.
     */
    public interface PermissionResultCallback {
        void onRequestCompleted(String[] permissions, boolean[] results);
    }

}
