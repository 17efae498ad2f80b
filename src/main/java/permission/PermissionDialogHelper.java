/*
 * Shows a non-cancelable dialog after permissions are denied, offering either this app's system
 * settings screen or closing the activity. Both buttons end with the activity finished.
 */
package permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.localization.MessageResolver;

import com.gallavio.android.AndroidLocalization;

public class PermissionDialogHelper {
    private final Activity activity;
    private final MessageResolver localization;

    private PermissionDialogHelper(Activity activity) {
        this.activity = activity;
        // Messages are resolved through the application context rather than the activity.
        this.localization = new AndroidLocalization(activity.getApplicationContext());
    }

    public static PermissionDialogHelper create(Activity activity) {
        return new PermissionDialogHelper(activity);
    }

    private void openAppSettings() {
        // Opens the system app details page for this package; the new-task flag launches it as a
        // separate task, and the activity finishes right after.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void finishActivity() {
        activity.finish();
    }

    public void showDeniedDialog(boolean multiple) {
        DialogHelper.DialogSpec spec = new DialogHelper.DialogSpec();
        // multiple selects the permissions_not_granted_multiple text instead of
        // permissions_not_granted.
        spec.message = multiple ? localization.getString("permissions_not_granted_multiple") : localization.getString("permissions_not_granted");
        spec.positiveText = localization.getString("permissions_dialog_denied_go_to_settings");
        spec.positiveAction = this::openAppSettings;
        spec.negativeText = localization.getString("permissions_dialog_denied_no");
        spec.negativeAction = this::finishActivity;
        // With cancelable off, the dialog cannot be dismissed without choosing one of the two
        // buttons.
        spec.cancelable = false;
        // The activity must implement BaseScreen, or this cast throws ClassCastException.
        PlatformLocator.getDialogs().showDialog((BaseScreen) activity, spec);
    }
}
