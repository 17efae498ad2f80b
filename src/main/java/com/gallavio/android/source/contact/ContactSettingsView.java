/*
 * Settings screen for the contacts sync source, built on the shared detailed source settings view.
 * At construction it subscribes to the contacts sync status monitor and, on the main thread,
 * switches the progress bar and status text between in-progress, in-sync with an item count, and
 * not-in-sync. Enabling the source schedules a sync through the contacts sync manager's worker,
 * and disabling cancels that worker. Permission results lead to a reset to defaults, a snackbar or
 * a toast, and an import button is added when the source store allows importing contacts.
 */
package com.gallavio.android.source.contact;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.DetailedSourceSettingsView;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.contacts.sync.ContactSyncSource;
import com.gallavio.contacts.sync.ContactsSourceFactory;
import com.gallavio.contacts.work.ContactsSyncStatus;
import com.gallavio.contacts.work.ContactsSyncStatusMonitor;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;
import app.display.ObjectWrapper;

import io.reactivex.rxjava3.disposables.Disposable;

import app.contacts.sync.ContactsSyncManager;

import app.contactsync.ContactsSyncUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ContactSettingsView extends DetailedSourceSettingsView {
    /**
     * Field initializers run after the base constructor returns, so the subscription starts as
     * soon as the view is built. Status values are observed on the main thread because
     * updateSyncStatusView changes views.
     */
    @NonNull private final Disposable syncStatusSubscription = subscribeToSyncStatus();

    public ContactSettingsView(Activity activity) {
        super(activity);
    }

    @NonNull
    private Disposable subscribeToSyncStatus() {
        return ContactsSyncStatusMonitor.getInstance()
                .observeStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateSyncStatusView, RxUtils.logError);
    }

    private void updateSyncStatusView(ContactsSyncStatus contactsSyncStatus) {
        // A running sync takes precedence; any other status falls through to the in-sync or
        // not-in-sync text, chosen by isSyncActive().
        boolean isRunning = ContactsSyncStatus.Running.equals(contactsSyncStatus);

        TextView syncStatus = findViewById(R.id.sourcebasicsettings_lblDescExtended);
        ProgressBar progressBar = findViewById(R.id.sourcebasicsettings_progress);

        if (isRunning) {
            progressBar.setVisibility(VISIBLE);
            syncStatus.setText(localizer.getStringForSuffix("source_sync_in_progress", getSourceTag()));
        } else {
            progressBar.setVisibility(GONE);
            if (isSyncActive()) {
                // getItemsCount() is passed as the quantity for the in-sync text.
                syncStatus.setText(
                        localizer.getQuantityStringWithSuffix(
                                "source_is_in_sync",
                                getSourceTag(),
                                getItemsCount()));
            } else {
                syncStatus.setText(localizer.getStringForSuffix("source_not_in_sync", getSourceTag()));
            }
        };
    }

    @Override
    protected void onDisabled() {
        // Disabling the source cancels the same contacts sync worker that onEnabledAction
        // schedules.
        ContactsSyncManager.getInstance().getWorker().cancel();
    }

    @Override
    public void onShown() {
        super.onShown();

        RxUtils.disposeAndNull(syncStatusSubscription);
    }

    @Override
    protected Permissions.PermissionGroup getPermissionGroup() {
        return Permissions.PermissionGroup.CONTACTS;
    }

    @Override
    protected String getSnackBarText() {
        return Controller.getInstance().getStorage().getString("permissions_snackbar_message_contacts");
    }

    @Override
    protected ObjectWrapper getSourceIcon() {
        return new ObjectWrapper(2131231041);
    }

    @Override
    protected String getSourceTag() {
        return "contacts";
    }

    @Override
    protected String getToastText() {
        return Controller.getInstance().getStorage().getString("permissions_toast_message_contacts");
    }

    @Override
    protected void onEnabledAction() {
        // Enabling the source schedules a contacts sync through the shared manager's worker.
        ContactsSyncManager.getInstance().getWorker().scheduleSync(true);
    }

    @Override
    protected void setupResetButton() {
        // The import button is configured and made visible only when contact import is enabled;
        // otherwise it keeps its layout visibility. The base reset button setup runs in both
        // cases.
        if (sourceStore.isContactsImportEnabled()) {
            Button importButton = findViewById(R.id.sourcebasicsettings_importbtn);
            importButton.setText(AppInitializer.fromContext(getContext())
                    .getLocalization()
                    .getString("import_button_title"));
            importButton.setOnClickListener(new ImportClickListener(activity));
            importButton.setVisibility(VISIBLE);
        }

        super.setupResetButton();
    }

    @Override
    protected ContactSyncSource createSyncSource(Activity context) {
        // Builds the source from the application context rather than the activity itself.
        return ContactsSourceFactory.create(context.getApplicationContext());
    }

    @Override
    public void resetToDefaults() {
        super.resetToDefaults();

        // After the base reset, the address book visibility is applied again for this view's
        // context.
        ContactsSyncUtils.applyAddressBookVisibility(getContext());
    }

    @Override
    public void onPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        // Decides from the current permission state rather than grantResults: access granted
        // resets to defaults, denial with no rationale to show (as after "don't ask again") gives
        // a snackbar, and denial with a rationale gives a long toast.
        Permissions.PermissionChecker permissionChecker = Permissions.PermissionChecker.create(getContext());

        if (permissionChecker.hasContactsAccess()) {
            resetToDefaults();
        } else if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){
            showPermissionSnackbar(getSnackBarText());
        } else {
            Toast.makeText(activity, getToastText(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs a ContactsImporter for the activity on click; the activity must be a BaseScreen or the
     * cast in onClick fails.
     */
    private class ImportClickListener implements View.OnClickListener {
        Activity activity;

        ImportClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            ContactsImporter contactsImporter = new ContactsImporter(activity);

            contactsImporter.importContacts((BaseScreen) activity);
        }
    }
}
