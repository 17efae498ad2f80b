package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the story, photo and collage editors cannot run without, then finishes
 * with RESULT_OK when all of them are granted and RESULT_CANCELED otherwise. The lists are also
 * what those editors check before starting.
 */
public class MinimumPermissionsValidationActivity extends Activity {

    /** Extra naming which list to request: true for COLLAGE_PERMISSIONS, false for S_PERMISSIONS. */
    public static final String EXTRA_COLLAGE = "collage";

    /**
     * Reading the photos and videos stories are made of: the media permissions from Android 13,
     * external storage before that.
     */
    public static final String[] S_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}
            : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** Collages only use photos, so from Android 13 only the image permission is needed. */
    public static final String[] COLLAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{"android.permission.READ_MEDIA_IMAGES"}
            : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_CODE = 1;

    /** The entries of permissions that are not granted yet. */
    public static List<String> findMissing(@NonNull Activity activity, @NonNull String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A request is already on screen; its result arrives in onRequestPermissionsResult.
            return;
        }
        boolean collage = getIntent() != null && getIntent().getBooleanExtra(EXTRA_COLLAGE, false);
        List<String> missing = findMissing(this, collage ? COLLAGE_PERMISSIONS : S_PERMISSIONS);
        if (missing.isEmpty()) {
            setResult(RESULT_OK);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        boolean allGranted = grantResults.length > 0 && grantResults.length == permissions.length;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        setResult(allGranted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
