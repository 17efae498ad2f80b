// Stands in for the IMG.LY PhotoEditor SDK's PermissionUtils (ly.img.android.pesdk.ui.utils), which is not served:
// checks runtime permissions and asks for missing ones through an ImgLyIntent.Delegator, then tells the callback.
package ly.img.android.pesdk.ui.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import ly.img.android.pesdk.ui.activity.ImgLyIntent;

public final class PermissionUtils {

    public interface Callback {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final SparseArray<Callback> pending = new SparseArray<>();
    private static int nextRequestCode = 0x1A00;

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) return false;
        }
        return true;
    }

    /** Asks the delegator's host for the permissions; the callback hears the answer in onRequestPermissionsResult. */
    public static synchronized void requestPermissions(ImgLyIntent.Delegator delegator, String[] permissions, Callback callback) {
        int requestCode = nextRequestCode++ & 0xFFFF;
        pending.put(requestCode, callback);
        delegator.requestPermissions(permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback;
        synchronized (PermissionUtils.class) {
            callback = pending.get(requestCode);
            pending.remove(requestCode);
        }
        if (callback == null) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDenied();
                return;
            }
        }
        callback.onPermissionGranted();
    }
}
