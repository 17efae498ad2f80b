/*
 * Specializes the snapshot backup screen for SMS by supplying an SmsBackupController fed by the
 * shared actions stream, SMS permission checks and requests, and SMS-specific texts. Restoring
 * runs in two steps through activity results. First, startRestoreFlow either opens the backup
 * picker at once or asks SmsRestoreFlow for access, which comes back under request code 2. Then
 * handleRestore opens the item picker, whose selection returns under request code 6 and is turned
 * into a restore event by the base class. Backup-start and error results reset the restore flow.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.SnapshotBackupFlow;
import com.gallavio.android.controller.SmsBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import restore.SmsRestoreFlow;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;

import app.localization.MessageResolver;

import java.util.Optional;

public class AndroidSmsBackupScreen extends AndroidSnapshotBackupScreen {

    private SmsRestoreFlow restoreFlow;

    /**
     * Picks the picker page title: operation type 0 gets the restore title and any other value
     * gets the selected-target title. The Integer is unboxed for the comparison, so a null value
     * throws NullPointerException.
     */
    private static String selectTitle(String restoreTitle, String chooseTartgetTitle, Integer operationType) {
        if (operationType == 0) {
            return restoreTitle;
        } else {
            return chooseTartgetTitle;
        }
    }

    @Override
    protected SnapshotBackupFlow createController() {
        // Passes the inherited actions subject so the controller receives the button, switch,
        // ready and restore events that the base screen emits.
        return new SmsBackupController(this, actions);
    }

    @Override
    protected void startRestoreFlow() {
        // Reached from the base class when an InitResult arrives after a restore click; if
        // restoring is already allowed, the picker opens without the extra access step.
        if (restoreFlow.canRestore()) {
            handleRestore();
        } else {
            // the result comes back in onActivityResult with request code 2
            restoreFlow.requestRestore();
        }
    }

    @Override
    protected void requestPermission() {
        Permissions.PermissionRequester
                .create(this).requestSms();
    }

    @Override
    public boolean isPermissionGranted() {
        return Permissions.PermissionChecker
                .create(this).hasSmsAccess();
    }

    @Override
    protected void bindState(SnapshotBackupFlow flow) {
        // Both text keys follow the auto backup state, and the ${DATE} and ${ITEMS} placeholders
        // of the subdescription are filled from the last backup info. With no info, both become
        // empty strings; a backup with 42 items gets ${ITEMS} replaced by 42 and ${DATE} by its
        // timestamp as dd-MM-yyyy. The base class calls this again after toggles and messages, so
        // everything is read from flow each time.
        MessageResolver controller = Controller.getInstance().getStorage();
        boolean autoBackup = flow.isEnabled();
        String backupKey = autoBackup ? "sms_backup_page_backup_description_auto_on"
                : "sms_backup_page_backup_description_auto_off";
        String descriptionKey = autoBackup ? "sms_backup_page_backup_subdescription_auto_on"
                : "sms_backup_page_backup_subdescription_auto_off";
        Optional<SnapshotBackupInfo> info = flow.getBackupInfo();
        String description = controller.getString(descriptionKey);
        String timestamp = info.isPresent() ? formatTimestamp(info.get().getTimestamp()) : "";
        String items = info.isPresent() ? String.valueOf(info.get().getItems()) : "";
        description = StringUtil.replaceAllOccurrences(description, "${DATE}", timestamp);
        description = StringUtil.replaceAllOccurrences(description, "${ITEMS}", items);
        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(controller.getString(backupKey));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(description);
        ((TextView) findViewById(R.id.snapshot_page_restore_description))
                .setText(controller.getString("sms_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription))
                .setText(controller.getString("sms_backup_page_restore_subdescription"));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SMS_BACKUP_SCREEN;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call runs first and handles the picker result under code 6. Only code 2 with
        // RESULT_OK, the restore access grant, is handled here; any other result does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            handleRestore();
        }
    }

    public void handleRestore() {
        MessageResolver storage = Controller.getInstance().getStorage();
        // Builds a single-selection picker configuration limited to the smsbk extension, with the
        // texts shown when the picker has no items; the lambda defers the title choice to
        // selectTitle for each operation type the picker reports.
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.isSingleItem = true;
        config.doneActionMessage = storage.getString("sms_pick_backup_action");
        String restoreTitle = storage.getString("sms_pick_backup_title");
        String chooseTargetTitle = storage.getString("sms_pick_backup_title_selected");
        config.pageTitleSupplier = (Integer operationType) -> selectTitle(restoreTitle, chooseTargetTitle,
                operationType);
        config.extensionsFilter = new ExtensionsFilter("", 0, "smsbk");
        config.emptyViewTitle = storage.getString("sms_pick_backup_empty_title");
        config.emptyViewMessage = storage.getString("sms_pick_backup_empty_message");
        config.emptyViewIcon = 2131231371;
        // The configuration reaches the picker screen only inside this parameter map, under its
        // key.
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        requestParams.put("AndroidPickItemsFromSource_refreshableId",
                256);
        // the picked item comes back in onActivityResult with request code 6
        Controller
                .getInstance()
                .getConnectionProvider()
                .startScreenWithResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
                        requestParams, 6, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationAnalytics.trackClickFromIntent(getIntent());
        // Assigned after super.onCreate, which has already built the controller, bound the views
        // and subscribed the result handlers, including the ones added below that call reset().
        restoreFlow = new SmsRestoreFlow(this);
    }

    private void onSmsErrorEvent(SnapshotBackupFlow.ErrorResult errorResult) throws Throwable {
        restoreFlow.reset();
    }

    private void onSmsBackupStarted(SnapshotBackupFlow.InfoResult resutl) throws Throwable {
        restoreFlow.reset();
    }

    @Override
    protected void subscribeEvents(Observable<SnapshotBackupFlow.BackupResult> obs) {
        // Keeps every base handler, and the extra InfoResult and ErrorResult subscriptions run
        // alongside them, so an ErrorResult both shows its message and resets restoreFlow. The
        // stream passed in is already shared, so these extra subscribers add no second upstream
        // subscription to the controller.
        super.subscribeEvents(obs);
        createLifecycleDisposable().add(obs.ofType(SnapshotBackupFlow.InfoResult.class).subscribe(
                (resutl) -> onSmsBackupStarted(resutl), RxUtils.logError));
        createLifecycleDisposable().add(obs.ofType(SnapshotBackupFlow.ErrorResult.class).subscribe(
                (errorResult) -> onSmsErrorEvent(errorResult), RxUtils.logError));
    }
}
