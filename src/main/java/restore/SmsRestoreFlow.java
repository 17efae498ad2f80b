package restore;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

/**
 * Android lets only the default SMS app write messages, so restoring an SMS backup asks the user
 * to make this app the default SMS app first. The answer comes back to the activity's
 * onActivityResult with request code 2.
 */
public class SmsRestoreFlow {

    private static final int REQUEST_DEFAULT_SMS_APP = 2;

    private final Activity activity;

    public SmsRestoreFlow(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when this app is the default SMS app, so the messages can be written now.
     */
    public boolean canRestore() {
        return activity.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(activity));
    }

    public void requestRestore() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        }
        activity.startActivityForResult(intent, REQUEST_DEFAULT_SMS_APP);
    }

    /**
     * Called when a backup starts or fails. The flow keeps no state between requests: whether the
     * app may restore is read from the system each time.
     */
    public void reset() {
    }
}
