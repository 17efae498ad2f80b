/*
 * Runs the backup screen for the list of installed apps, filling the hooks of
 * AndroidSnapshotBackupScreen. Starting a restore opens the item picker for a result, set to one
 * file with the "appbk" extension. Once the AppListBackupController emits an AppListLoadedStep,
 * dialogs are dismissed and the loaded snapshot is passed to the app-list restore screen.
 * bindState picks auto-on or auto-off texts from the controller's enabled flag and fills the date
 * and item placeholders from the latest backup info. No permission is needed: the check always
 * passes and the request does nothing.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.SnapshotBackupFlow;
import com.gallavio.android.controller.AppListBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.util.StringUtil;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;

import app.localization.MessageResolver;

import java.util.Optional;

public class AndroidAppListBackupScreen extends AndroidSnapshotBackupScreen {

    @Override
    protected SnapshotBackupFlow createController() {
        return new AppListBackupController(this, actions);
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
        // Limits the picker to files with the "appbk" extension.
        config.extensionsFilter = new ExtensionsFilter("", 0, "appbk");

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
    protected void subscribeEvents(Observable<SnapshotBackupFlow.BackupResult> events) {
        super.subscribeEvents(events);

        // Only AppListLoadedStep events are handled here, on top of whatever the superclass
        // subscribes; errors are logged and held in the lifecycle disposables.
        createLifecycleDisposable().add(events
                .ofType(AppListBackupController.AppListLoadedStep.class)
                .subscribe(this::onBackupSelected, RxUtils.logError)
        );
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_BACKUP_SCREEN;
    }


    private void onBackupSelected(AppListBackupController.AppListLoadedStep step) throws Throwable {
        dismissDialogs();

        // Dialogs are dismissed before the restore screen opens.
        openRestoreScreen(step.getSnapshot());
    }

    private void openRestoreScreen(AppListSnapshot snapshot) {
        Bundle params = new Bundle();
        // Key must match the one AndroidAppListRestoreScreen.onStart reads; the snapshot is passed
        // as a Serializable.
        params.putSerializable("PARAM_RESTORE_APPLICATIONS", snapshot);
        Controller.getInstance().getConnectionProvider().openScreen(Controller.ScreenID.APP_LIST_RESTORE_SCREEN, params);
    }

    @Override
    protected boolean isPermissionGranted() {
        // Backing up the app list needs no runtime permission, so the screen never asks.
        return true;
    }

    @Override
    protected void requestPermission() {
        // nothing
    }

    @Override
    protected void bindState(SnapshotBackupFlow controller) {
        MessageResolver res = Controller.getInstance().getStorage();

        // The enabled flag picks the auto_on or auto_off variants of both the description and the
        // subdescription keys.
        boolean enableTask = controller.isEnabled();

        String taskDescription = enableTask ? "applist_backup_page_backup_description_auto_on"
                : "applist_backup_page_backup_description_auto_off";
        String taskSubdescription = enableTask ? "applist_backup_page_backup_subdescription_auto_on"
                : "applist_backup_page_backup_subdescription_auto_off";

        Optional<SnapshotBackupInfo> backupInfoOpt = controller.getBackupInfo();
        String loadedSubDescription = res.getString(taskSubdescription);
        // With no backup info both date and item count become empty strings, so the placeholders
        // are replaced by nothing rather than left in the text.
        String date = backupInfoOpt.isPresent() ? formatTimestamp(backupInfoOpt.get().getTimestamp()) : "";
        String items = backupInfoOpt.isPresent() ? String.valueOf(backupInfoOpt.get().getItems()) : "";
        // Fills "${DATE}" first, then "${ITEMS}": a text "Last ${DATE}, ${ITEMS} apps" with 42
        // items becomes "Last <formatted date>, 42 apps".
        String finalSub = StringUtil.replaceAllOccurrences(StringUtil.replaceAllOccurrences(loadedSubDescription, "${DATE}", date), "${ITEMS}", items);

        TextView bkDescription = findViewById(R.id.snapshot_page_backup_description);
        bkDescription.setText(res.getString(taskDescription));

        TextView bkSubDescription = findViewById(R.id.snapshot_page_backup_subdescription);
        bkSubDescription.setText(finalSub);


        TextView rdDescription = findViewById(R.id.snapshot_page_restore_description);
        rdDescription.setText(res.getString("applist_backup_page_restore_description"));

        TextView rdSubDescription = findViewById(R.id.snapshot_page_restore_subdescription);
        rdSubDescription.setText(res.getString("applist_backup_page_restore_subdescription"));
    }

    private static String pageTitle(String emptyTitle, String selectedTitle, Integer items) {
        // Zero items gives the first title and any other count gives the selected title; a null
        // count would throw when unboxed.
        return items == 0 ? emptyTitle : selectedTitle;
    }
}
