/*
 * Extends the source row with a detailed layout for the contacts source, permission handling, an
 * optional reset button, and a description and icon tint that follow the toggle state. The
 * constructor sets the icon, loads the toggle as a local restore, sets up the reset button and
 * refreshes the view, in that order. Each toggle change first requests the permission group from
 * getPermissionGroup: if the request reports denial the toggle is forced off, otherwise the base
 * save logic runs and the view is refreshed. Subclasses supply the permission group, source tag,
 * icon, texts and sync source.
 */
package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import app.contacts.sync.ContactsSyncManager;
import app.display.ObjectWrapper;
import app.localization.MessageResolver;

public abstract class DetailedSourceSettingsView extends BaseSourceSettingsView {
    protected Activity activity;

    public DetailedSourceSettingsView(Activity activity) {
        // super runs the base constructor, which inflates the layout from this class's
        // getLayoutResource override before activity is assigned.
        super(activity);
        this.activity = activity;
        setIcon(getSourceIcon());
        Configuration settings = AppInitializer.fromContext(activity).getSettings();
        // Passing true loads the toggle from the permission check and the sync settings at
        // creation.
        applyConfiguration(settings, true);
        setupResetButton();
        refreshView();
    }

    public abstract void onPermissionsResult(int requestCode, @NonNull int[] grantResults);
    protected abstract Permissions.PermissionGroup getPermissionGroup();
    protected abstract String getSourceTag();
    protected abstract ObjectWrapper getSourceIcon();
    protected abstract String getSnackBarText();
    protected abstract String getToastText();
    protected abstract com.gallavio.contacts.sync.ContactSyncSource createSyncSource(Activity activity);

    private void openAppSettings() {
        String packageName = activity.getPackageName();
        String settingsAction = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        String queryString = "package:" + packageName;
        Uri dataUri = Uri.parse(queryString);
        Intent settingsIntent = new Intent(settingsAction, dataUri);
        String category = Intent.CATEGORY_DEFAULT;
        settingsIntent.addCategory(category);
        // Starts the system app-details screen in a new task, and the current activity is finished
        // right after the launch.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(settingsIntent);
        activity.finish();
    }

    private static void doNothing() {
    }

    @Override
    public void applyConfiguration(Configuration configuration, boolean isLocalRestoreEnabled) {
        // The toggle turns on only when the permission group is granted and the sync settings
        // report enabled; without the permission it is forced off even if sync is enabled.
        if (isLocalRestoreEnabled) {
            boolean sourceEnabled = false;
            Context context = getContext();
            boolean granted = Permissions.PermissionChecker.create(context).isGranted(getPermissionGroup());
            if (granted) {
                sourceEnabled = ContactsSyncManager.getInstance().getSettings().isEnabled();
            }
            setButtonCheckedStatus(sourceEnabled);
        }
    }

    protected int getItemsCount() {
        // Stays -1 when creating the source or counting its items throws.
        int itemCount = -1;

        try {
            com.gallavio.contacts.sync.ContactSyncSource source = createSyncSource(activity);
            itemCount = source.getItemCount();
        }
        catch (Exception e) {
            // nothing to do
        }
        return itemCount;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.vwsettingssourcedetailed;
    }

    protected void setupResetButton() {
        AppInitializer services = AppInitializer.fromContext(activity);
        boolean resetPimCmdEnabled = services.getStorage().isResetPimCommandEnabled();
        // The reset button is configured and shown only when the customization enables the reset
        // command; otherwise it is left as the layout defines it.
        if (resetPimCmdEnabled) {
            Button resetButton = (Button) findViewById(R.id.sourcebasicsettings_resetbtn);
            MessageResolver localizer = services.getLocalization();
            String resetButtonTitle = localizer.getString("reset_open_activity");
            resetButton.setText(resetButtonTitle);

            resetButton.setOnClickListener(view -> {
                onResetClicked(services, view);
            });

            resetButton.setVisibility(View.VISIBLE);
        }
    }

    private void onResetClicked(AppInitializer services, View view) {
        MessageResolver localizer = services.getLocalization();
        String connectionErrorMessage = localizer.getString("no_connection_toast");
        AndroidDisplayManager navigator = services.getMainConfig();
        // Opens the reset screen only when canHandleIntent returns true; the no-connection text is
        // passed in for its failure case.
        boolean canHandleIntent = navigator.canHandleIntent(activity, connectionErrorMessage);
        if (canHandleIntent) {
            Intent intent = new Intent(activity, ResetActivity.class);
            String key = "source_tag";
            String value = getSourceTag();
            // Passes getSourceTag() to the reset activity as the source_tag extra.
            intent.putExtra(key, value);
            activity.startActivity(intent);
        }
    }

    /**
     * Refreshes the title, description, icon tint and details visibility from the current toggle
     * state; it runs at creation and after each accepted toggle change.
     */
    private void refreshView() {
        String title = activity.getResources().getString(R.string.type__contacts);
        setTitle(title);
        updateDescription();
        updateIconHighlight();
        updateDetailsVisibility();
    }

    private void updateDetailsVisibility() {
        View detailsContainer = findViewById(R.id.detailsandbuttonscontainer);
        if (detailsContainer != null) {
            boolean enabled = getEnabled();
            int visibility = enabled ? View.VISIBLE : View.GONE;
            detailsContainer.setVisibility(visibility);
        }
    }

    private void updateDescription() {
        boolean enabled = getEnabled();
        String tag = getSourceTag();

        String text;
        // The string key is the enabled or disabled prefix combined with the source tag through
        // getStringForSuffix, and ${PORTAL_URL} is then replaced with the portal host.
        if (enabled) {
            String description = localizer.getStringForSuffix("source_sync_enabled", tag);
            String replacement = portalUrl;
            text = StringUtil.replaceAllOccurrences(description, "${PORTAL_URL}", replacement);
        }
        else {
            String description = localizer.getStringForSuffix("source_sync_disabled", tag);
            String replacement = portalUrl;
            text = StringUtil.replaceAllOccurrences(description, "${PORTAL_URL}", replacement);

        }

        descriptionText.setText(text);
    }

    private void updateIconHighlight() {
        boolean enabled = getEnabled();
        // Tints the icon with the highlight colour while the toggle is on and clears the tint when
        // it is off.
        if (enabled) {
            int contactsColor = getResources().getColor(R.color.source_icon_highlight);
            ColorFilter filter = ColorFilters.createColorFilter(contactsColor);
            iconView.setColorFilter(filter);
        }
        else {
            iconView.setColorFilter(null);
        }
    }

    /**
     * Shows an alert dialog through the connection provider: the positive action opens the app's
     * system settings screen and finishes the activity, and the negative action does nothing.
     */
    protected void showPermissionSnackbar(String message) {
        Controller controller = Controller.getInstance();

        String positiveTitle = localizer.getString("permissions_snackbar_message_action");
        Runnable positiveAction = () -> openAppSettings();

        Runnable negativeAction = () -> doNothing();

        controller.getConnectionProvider().showAlertDialog(activity, message, positiveTitle, positiveAction, negativeAction);
    }

    @Override
    protected void onCheckedChanged(boolean isChecked) {
        // Runs on every toggle change, programmatic ones included, and requests permission first;
        // the base autoSave logic runs only when request returns false.
        Permissions.PermissionRequester requester = Permissions.PermissionRequester.create(activity);
        boolean denied = requester.request(getPermissionGroup());
        if (!denied) {
            super.onCheckedChanged(isChecked);
            refreshView();
        }
        else {
            // On denial the toggle is forced off, which fires the listener again with false.
            setButtonCheckedStatus(false);
        }
    }

    public void resetToDefaults() {
        ContactsSyncManager syncManager = ContactsSyncManager.getInstance();
        syncManager.isEnabledFor(getContext().getApplicationContext());
        // Turns the toggle on and writes the enabled state directly, so the setting is stored even
        // when autoSave is off.
        setButtonCheckedStatus(true);
        applyEnabledState(AppInitializer.fromContext(getContext()).getSettings());
    }

    protected boolean isSyncActive() {
        ContactsSyncManager syncManager = ContactsSyncManager.getInstance();
        // Reports whether the contacts sync helper is currently syncing.
        return syncManager.getSyncHelper().isSyncing();
    }
}
