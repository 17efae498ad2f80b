/*
 * Runs the backup screen for the call log, filling the hooks of AndroidSnapshotBackupScreen.
 * Starting a restore opens the item picker for a result, set to one file with the "callbk"
 * extension and using the same picker texts as the app-list screen. Call log access is checked and
 * requested through the Permissions helpers. bindState picks auto-on or auto-off texts from the
 * controller's enabled flag, fills the date and item placeholders from the latest backup info and
 * hides the restore subdescription.
 */
package com.gallavio.android.activities;

import android.view.View;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.SnapshotBackupFlow;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.controller.CallLogRestoreController;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

import app.localization.MessageResolver;

import java.util.Optional;

public class AndroidCallLogBackupScreen extends AndroidSnapshotBackupScreen {

    @Override
    protected SnapshotBackupFlow createController() {
        return new CallLogRestoreController(this, actions);
    }

    @Override
    protected void startRestoreFlow() {
        MessageResolver res = Controller.getInstance().getStorage();

        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = res.getString("sms_pick_backup_action");
        String firstTitle = res.getString("sms_pick_backup_title");
        String nextTitle = res.getString("sms_pick_backup_title_selected");

        // Picker title depends on how many items are picked; see pageTitle.
        config.pageTitleSupplier = itemsCount -> pageTitle(firstTitle, nextTitle, itemsCount);
        config.isSingleItem = true;
        // Limits the picker to files with the "callbk" extension.
        config.extensionsFilter = new ExtensionsFilter("", 0, "callbk");

        config.emptyViewTitle = res.getString("sms_pick_backup_empty_title");
        config.emptyViewMessage = res.getString("sms_pick_backup_empty_message");
        config.emptyViewIcon = 2131231371;

        HashMap<String, Object> params = new HashMap<>();
        // The picker configuration and refreshable id travel in a map keyed by the names the
        // picker screen reads.
        params.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        params.put("AndroidPickItemsFromSource_refreshableId", 256);

        Controller.getInstance().getConnectionProvider().startScreenWithResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
                params, 6, this);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CALL_LOG_BACKUP_SCREEN;
    }

    @Override
    protected boolean isPermissionGranted() {
        // Backup depends on call log access; when it is missing, requestPermission asks through
        // the Permissions requester.
        return Permissions.PermissionChecker.create(this).hasCallLogAccess();
    }

    @Override
    protected void requestPermission() {
        Permissions.PermissionRequester.create(this).requestCallLog();
    }

    @Override
    protected void bindState(SnapshotBackupFlow controller) {
        MessageResolver res = Controller.getInstance().getStorage();


        // The enabled flag picks the auto_on or auto_off variants of both the description and the
        // subdescription keys.
        boolean enableTask = controller.isEnabled();

        String taskDescription = enableTask ? "call_log_page_backup_description_auto_on"
                : "call_log_page_backup_description_auto_off";
        String taskSubdescription = enableTask ? "call_log_page_backup_subdescription_auto_on"
                : "call_log_page_backup_subdescription_auto_off";

        Optional<SnapshotBackupInfo> backupInfoOpt = controller.getBackupInfo();
        String loadedSubDescription = res.getString(taskSubdescription);
        // With no backup info both date and item count become empty strings, so the placeholders
        // are replaced by nothing.
        String date = backupInfoOpt.isPresent() ? formatTimestamp(backupInfoOpt.get().getTimestamp()) : "";
        String items = backupInfoOpt.isPresent() ? String.valueOf(backupInfoOpt.get().getItems()) : "";
        // Fills "${DATE}" and then "${ITEMS}"; for example 120 items turns "${ITEMS} calls" into
        // "120 calls".
        String finalSub = StringUtil.replaceAllOccurrences(StringUtil.replaceAllOccurrences(loadedSubDescription, "${DATE}", date), "${ITEMS}", items);

        TextView bkDescription = findViewById(R.id.snapshot_page_backup_description);
        bkDescription.setText(res.getString(taskDescription));

        TextView bkSubDescription = findViewById(R.id.snapshot_page_backup_subdescription);
        bkSubDescription.setText(finalSub);


        TextView rdDescription = findViewById(R.id.snapshot_page_restore_description);
        rdDescription.setText(res.getString("callog_backup_page_restore_description"));

        TextView rdSubDescription = findViewById(R.id.snapshot_page_restore_subdescription);
        // The restore section shows only its description; the subdescription view is hidden.
        rdSubDescription.setVisibility(View.GONE);
    }

    private static String pageTitle(String emptyTitle, String selectedTitle, Integer items) {
        // Zero items gives the first title and any other count gives the selected title; a null
        // count would throw when unboxed.
        return items == 0 ? emptyTitle : selectedTitle;
    }
}
