/*
 * Base activity for a snapshot backup screen, wired as a loop. Clicks, switch taps, permission
 * grants and picker results become events on the actions subject. The controller from
 * createController reports results, which are moved to the main thread, shared, and split by type
 * in subscribeEvents into handlers for toasts, the wait and transfer dialogs, the switch and the
 * texts. onCreate builds the views before the controller and subscribes before sending the first
 * ReadyEvent. Subclasses supply the controller, the permission check and request, the restore
 * start and the text binding.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.SnapshotBackupFlow;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Calendar;
import java.util.Locale;

import app.dialog.DialogHelper.DialogHandle;
import app.dialog.DialogHelper.DialogOptions;
import app.dialog.PlatformLocator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

abstract class AndroidSnapshotBackupScreen extends BasicFragmentBackActivity {

    protected CompoundButton autoBackupSwitch;

    /**
     * Created with the instance, before onCreate, so createController can hand it to the
     * controller. A PublishSubject keeps no history, so any event sent before something subscribes
     * is lost.
     */
    PublishSubject<SnapshotBackupFlow.BackupMessage> actions = PublishSubject.create();

    /**
     * Formats epoch milliseconds as day-month-year in the device's default time zone; for example,
     * 0 in a UTC zone gives 01-01-1970.
     */
    protected static String formatTimestamp(long timestamp) {
        Calendar dateCurs = Calendar.getInstance(Locale.ENGLISH);
        dateCurs.setTimeInMillis(timestamp);
        return android.text.format.DateFormat.format("dd-MM-yyyy", dateCurs).toString();
    }

    protected abstract boolean isPermissionGranted();

    protected abstract void requestPermission();

    protected abstract void bindState(SnapshotBackupFlow flow);

    /**
     * A message ends any running operation view: both dialogs close, the text is toasted, and the
     * texts rebind to the controller's current state.
     */
    private void handleMessageEvent(SnapshotBackupFlow.MessageResult result) throws Throwable {
        dismissDialogs();
        showMessage(result.getMessage());
        bindState(this.screenController);
    }

    /**
     * The wait and transfer handlers each close the other dialog first, so these two results never
     * leave both dialogs open.
     */
    private void handleWaitStarted(SnapshotBackupFlow.ProgressResult result) throws Throwable {
        dismissTransferDialog();
        showWaitDialog(result.getMessage());
    }

    private void handleTransferProgress(SnapshotBackupFlow.BackupResultWithInfo result) throws Throwable {
        dismissWaitDialog();
        showTransferDialog(result.getMessage(), result.getInfo());
    }

    /**
     * Registered as a click listener, so it fires on user taps only and reads the state the switch
     * has already toggled to; the setChecked call in setAutoBackup does not trigger it, which
     * avoids sending a ToggleEvent back.
     */
    private void onAutoBackupToggled(View v) {
        actions.onNext(new SnapshotBackupFlow.ToggleEvent(autoBackupSwitch.isChecked()));
    }

    private void onBackupClicked(View v) {
        actions.onNext(new SnapshotBackupFlow.BackupEvent());
    }

    private void onRestoreClicked(View v) {
        actions.onNext(new SnapshotBackupFlow.InitEvent());
    }

    private void handleErrorEvent(SnapshotBackupFlow.ErrorResult result) throws Throwable {
        dismissDialogs();
        showMessage(result.getMessage());
    }

    /**
     * An ignored result is handled as a missing permission: the system request starts, and auto
     * backup is switched off in the switch, the controller and the texts.
     */
    private void handlePermissionRequired(SnapshotBackupFlow.IgnoredResult result) throws Throwable {
        dismissDialogs();
        requestPermission();
        setAutoBackup(false);
    }

    private void handleAutoBackupChanged(SnapshotBackupFlow.ToggleResult result) throws Throwable {
        setAutoBackup(result.isEnabled());
    }

    private void handleRestoreRequested(SnapshotBackupFlow.InitResult result) throws Throwable {
        startRestoreFlow();
    }

    private void showMessage(String message) {
        // Blank messages produce no toast.
        if (StringUtil.isNotBlank(message)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    protected abstract SnapshotBackupFlow createController();

    protected abstract void startRestoreFlow();

    protected void dismissDialogs() {
        dismissWaitDialog();
        dismissTransferDialog();
    }

    protected void dismissTransferDialog() {
        // Nulling the handle after dismissal lets the next show call create a fresh dialog instead
        // of updating a closed one.
        if (transferDialog != null) {
            transferDialog.dismiss();
            transferDialog = null;
        }
    }

    protected void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Each result type gets its own subscription, all added to lifecycle disposables, and a
     * handler that throws is passed to RxUtils.logError. Subclasses that override this must call
     * super to keep these handlers.
     */
    protected void subscribeEvents(Observable<SnapshotBackupFlow.BackupResult> backupResultsObs) {
        createLifecycleDisposable().add(
                backupResultsObs.ofType(SnapshotBackupFlow.MessageResult.class)
                        .subscribe((result) -> handleMessageEvent(result), RxUtils.logError));
        createLifecycleDisposable().add(
                backupResultsObs.ofType(SnapshotBackupFlow.ProgressResult.class).subscribe(
                        (result) -> handleWaitStarted(result), RxUtils.logError));
        createLifecycleDisposable()
                .add(
                        backupResultsObs.ofType(SnapshotBackupFlow.BackupResultWithInfo.class).subscribe(
                                (result) -> handleTransferProgress(result), RxUtils.logError));
        createLifecycleDisposable()
                .add(
                        backupResultsObs.ofType(SnapshotBackupFlow.ErrorResult.class).subscribe(
                                (result) -> handleErrorEvent(result), RxUtils.logError));
        createLifecycleDisposable().add(
                backupResultsObs.ofType(SnapshotBackupFlow.IgnoredResult.class).subscribe(
                        (result) -> handlePermissionRequired(result), RxUtils.logError));
        createLifecycleDisposable().add(
                backupResultsObs.ofType(SnapshotBackupFlow.ToggleResult.class).subscribe(
                        (result) -> handleAutoBackupChanged(result), RxUtils.logError));
        createLifecycleDisposable().add(
                backupResultsObs.ofType(SnapshotBackupFlow.InitResult.class).subscribe(
                        (result) -> handleRestoreRequested(result), RxUtils.logError));
    }

    /**
     * Sets the initial state before attaching the listener; setAutoBackup and onAutoBackupToggled
     * both use this field, so it must be bound before either runs.
     */
    protected void bindAutoBackupSwitch(boolean autoBackup) {
        autoBackupSwitch = (CompoundButton) findViewById(R.id.snapshot_page_autobackup_switch);
        autoBackupSwitch.setChecked(autoBackup);
        autoBackupSwitch.setOnClickListener((View v) -> onAutoBackupToggled(v));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 6: backup item picked from the item picker screen
        if (requestCode == 6 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Only the first picked id is sent, which matches the single-item picker
            // configuration; a missing or empty array sends nothing.
            long[] items = extras.getLongArray("AndroidPickItemsFromSource_itemIds");
            if (items != null && items.length > 0) {
                actions.onNext(new SnapshotBackupFlow.RestoreEvent(items[0]));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationAnalytics.trackClickFromIntent(getIntent());
        this.setContentView(R.layout.act_snapshot_backup);
        View button = this.findViewById(R.id.snapshot_backup);
        button.setOnClickListener((v) -> onBackupClicked(v));
        button = this.findViewById(R.id.snapshot_restore);
        button.setOnClickListener((v) -> onRestoreClicked(v));

        // The controller is created after setContentView so bindState can find its views, and the
        // ReadyEvent goes out last, after subscribeEvents, so the results it triggers already have
        // handlers.
        screenController = createController();
        bindAutoBackupSwitch(screenController.isEnabled());
        bindState(screenController);
        subscribeEvents(screenController.getResults().observeOn(AndroidSchedulers.mainThread())
                .share());
        actions.onNext(new SnapshotBackupFlow.ReadyEvent(isPermissionGranted()));

    }

    private SnapshotBackupFlow screenController;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the controller reference once the activity is destroyed.
        this.screenController = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again instead of reading grantResults; a denial sends no
        // event.
        if (isPermissionGranted()) {
            actions.onNext(new SnapshotBackupFlow.ReadyEvent(true));
        }
    }

    private DialogHandle waitDialog;

    protected void showTransferDialog(String title, DownloadProgress progress) {
        // The first call creates the dialog without applying any progress. Later calls only update
        // it with the partial count, cast to int, so values beyond Integer.MAX_VALUE do not fit.
        if (transferDialog == null) {
            DialogOptions options = new DialogOptions();
            options.iconResId = (int) progress.getTotal();
            options.dismissOnTap = false;
            options.cancelable = false;
            options.message = title;
            transferDialog = PlatformLocator.getDialogs().showProgress(this, options);
        } else {
            transferDialog.setProgress((int) progress.getPartial());
        }
    }

    protected void showWaitDialog(String title) {
        // Once a wait dialog is shown, later calls keep it along with its first title.
        if (waitDialog == null) {
            waitDialog = PlatformLocator.getDialogs().createWaitDialog(this, null, title);
        }
    }

    /**
     * Keeps the switch, the controller and the texts in step; used both for controller toggle
     * results and for turning auto backup off when the permission is missing.
     */
    protected void setAutoBackup(boolean enabled) {
        this.autoBackupSwitch.setChecked(enabled);
        this.screenController.setAutoBackup(enabled);
        bindState(this.screenController);
    }

    private DialogHandle transferDialog;
}
