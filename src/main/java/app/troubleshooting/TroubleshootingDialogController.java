/*
 * Turns auto import trouble statuses into in-app dialogs on the host screen and handles the user's
 * choice in each dialog. start subscribes to the shared status monitor and drops any status that
 * was dismissed within the last day. It moves to the main thread and drops statuses while a dialog
 * is open, guarded by the dialogShown flag. handleStatus then picks the battery saver or auto
 * import dialog. Dialog buttons either close the trouble in the monitor for good or record a
 * dismissal timestamp in Configuration, and both reset the guard. Some buttons also open system
 * settings screens.
 */
package app.troubleshooting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import analytics.AnalyticsManager;

import tracking.AnalyticsParams;

import app.localization.MessageResolver;

import app.dialog.AndroidDialogManager;
import app.dialog.DialogHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class TroubleshootingDialogController {
    /**
     * One day in milliseconds (86,400,000), the quiet period after a dismissal.
     */
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Supplies the Android screen used for strings, system services, permission checks and
     * starting settings activities.
     */
    private final BaseScreen screenHost;
    // Guard that prevents multiple simultaneous dialogs.
    private boolean dialogShown = false;

    // UI-screen host that owns the dialogs.
    private TroubleshootingDialogController(BaseScreen screenHost) {
        this.screenHost = screenHost;
    }

    public static TroubleshootingDialogController create(BaseScreen screenHost) {
        return new TroubleshootingDialogController(screenHost);
    }

    // Public API
    // Starts monitoring on the UI. Returns a subscription so the caller
    // can stop the monitoring when the UI goes away.
    public Disposable start() {
        // Subscription keeps the order of checks: shouldShowDialog runs on the monitor's emitting
        // thread, and isNotShowing is read on the main thread, where dialogShown is also written.
        // The caller must dispose the result when the screen goes away.
        return TroubleshootingStatusMonitor.getInstance()
                .observeStatus() // emits only when the trouble is still active and valid
                .filter(this::shouldShowDialog)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::isNotShowing) // ignore if a dialog is already on screen
                .subscribe(
                        this::handleStatus,
                        RxUtils.logError
                );
    }
    // Status handling
    // Handles a status of the auto import trouble
    // and maps it to the kind of dialog to be shown
    private void handleStatus(TroubleShootingStatus status) {
        // Steps run for every status that reaches here, including ones without a dialog such as
        // ALL_RIGHT. Those still cancel the notification and reset the dialog timestamp.
        AnalyticsManager.monitor.trackEvent(Event.AUTOIMPORT_STATUS_CHECK);
        // Runs before the dialog builders so that needsBatteryPermission reads the refreshed flag.
        refreshBatteryOptimizationFlag();
        cancelNotification(status);
        // Writing 0 makes shouldShowDialog pass on the next emission, so a status that got this
        // far is not throttled by an older dismissal.
        clearDialogDismissal(status);
        switch (status) {
            case BATTERY_SAVER_TROUBLE ->
                showBatterySaverDialog();

            case AUTO_IMPORT_TROUBLE ->
                showAutoImportDialog();
            default ->{}
        }
    }


    /**
     * The timestamp key is per status, so each trouble is throttled separately. An unset key (-1)
     * or a cleared one (0) always shows. Otherwise the dialog shows only once more than a day has
     * passed: dismissed at T, the check fails at T+23h and passes at T+25h.
     */
    private boolean shouldShowDialog(TroubleShootingStatus status) {
        long lastDismissed = Controller.getInstance().getConfiguration()
                .getLongValue(String.format("AUTO_IMPORT_DIALOG_LAST_DISMISSED_%s", status.toString()), -1L);
        return lastDismissed <= 0 || (lastDismissed + DAY_MILLIS) < System.currentTimeMillis();
    }



    // Dialog builders
    // builds auto import trouble dialog
    private void showAutoImportDialog() {
        MessageResolver localization = new AndroidLocalization(screenHost.getUiScreen());
        DialogHelper.DialogSpec spec = new DialogHelper.DialogSpec();
        // Read once so the message text and the analytics mode come from the same answer.
        boolean needToAskBatteryPermission = needsBatteryPermission();
        spec.title = localization.getString("autoimport_troubleshooting_dialog_generic_title");
        if (needToAskBatteryPermission) {
            spec.message = localization.getString("autoimport_troubleshooting_dialog_background_generic_message");
        } else {
            spec.message = localization.getString("autoimport_troubleshooting_dialog_generic_message");
        }
        spec.positiveText = localization.getString("autoimport_troubleshooting_dialog_generic_positive_action");
        spec.negativeText = localization.getString("autoimport_troubleshooting_dialog_generic_negative_action");
        spec.cancelable = true;
        TroubleShootingStatus status = TroubleShootingStatus.AUTO_IMPORT_TROUBLE;
        // Negative closes this trouble permanently through the monitor. Positive and cancel only
        // record a dismissal, then may open the battery optimization screen.
        spec.negativeAction = createCloseAction(status);
        spec.positiveAction = createDismissAction(status);
        spec.cancelAction = createDismissAction(status);
        spec.choice = R.layout.lay_dialog_moreinfo;
        // Called with the inflated more-info layout to fill its texts and wire the expand toggle.
        spec.viewCallback = this::setupMoreInfoLayout;
        AnalyticsParams analyticsParams = new AnalyticsParams();
        if (needToAskBatteryPermission) {
            analyticsParams.put(ExtraKey.MODE, ExtraValue.WITH_PERMISSION_REQUEST);
        } else {
            analyticsParams.put(ExtraKey.MODE, ExtraValue.WITHOUT_PERMISSION_REQUEST);
        }
        AnalyticsManager.monitor.trackEventWithParams(Event.AUTOIMPORT_STATUS_ERROR, analyticsParams);
        new AndroidDialogManager().showDialog(screenHost, spec);
        // Set after showDialog and cleared only by the close or dismiss actions. Until one of them
        // runs, start drops every further status.
        dialogShown = true;
    }


    // builds battery saver trouble dialog
    private void showBatterySaverDialog() {
        MessageResolver localization = new AndroidLocalization(screenHost.getUiScreen());
        DialogHelper.DialogSpec spec = new DialogHelper.DialogSpec();
        spec.title = localization.getString("autoimport_troubleshooting_dialog_battery_saver_title");
        spec.message = localization.getString("autoimport_troubleshooting_dialog_battery_saver_message");
        spec.positiveText = localization.getString("autoimport_troubleshooting_dialog_battery_saver_positive_action");
        spec.negativeText = localization.getString("autoimport_troubleshooting_dialog_battery_saver_negative_action");
        spec.neutralText = localization.getString("autoimport_troubleshooting_dialog_battery_saver_neutral_action");
        spec.cancelable = true;
        // Positive opens battery saver settings after recording a dismissal. Negative closes the
        // trouble. Neutral and cancel just record a dismissal.
        spec.positiveAction = createBatterySaverAction();
        TroubleShootingStatus status = TroubleShootingStatus.BATTERY_SAVER_TROUBLE;
        spec.negativeAction = createCloseAction(status);
        spec.neutralAction = createDismissAction(status);
        spec.cancelAction = createDismissAction(status);
        new AndroidDialogManager().showDialog(screenHost, spec);
        dialogShown = true;
    }

    // show more info label when requested
    private void setupMoreInfoLayout(View view) {
        View learnMoreView = view.findViewById(R.id.learnmore);
        View learnMoreLayout = view.findViewById(R.id.moreinfolayout);
        ImageView learnMoreImageView = (ImageView) view.findViewById(R.id.learnmoreicon);
        final TextView learnMoreBody1TextView = view.findViewById(R.id.moreinfolayoutheader);
        // These texts come from the controller's storage, not from the localization used for the
        // dialog's title and buttons.
        learnMoreBody1TextView.setText(Controller.getInstance().getStorage().getString("autoimport_troubleshooting_dialog_moreinfo_message_header"));
        final TextView learnMoreBody2TextView = view.findViewById(R.id.moreinfotext1);
        learnMoreBody2TextView.setText(Controller.getInstance().getStorage().getString("autoimport_troubleshooting_dialog_moreinfo_message1"));
        final TextView learnMoreBody3TextView = view.findViewById(R.id.moreinfotext2);
        learnMoreBody3TextView.setText(Controller.getInstance().getStorage().getString("autoimport_troubleshooting_dialog_moreinfo_message2"));
        // Tapping the icon or the "learn more" view toggles the same section through
        // toggleMoreInfo.
        learnMoreImageView.setOnClickListener((onClickView) -> onMoreInfoIconClicked(learnMoreLayout, learnMoreImageView, onClickView));
        learnMoreImageView.setOnClickListener((onClickView) -> onMoreInfoIconTouched(learnMoreLayout, learnMoreImageView, onClickView));
        learnMoreView.setOnClickListener((onClickView) -> onMoreInfoLinkClicked(learnMoreLayout, learnMoreImageView, onClickView));
        learnMoreView.setOnClickListener((onClickView) -> onMoreInfoLinkTouched(learnMoreLayout, learnMoreImageView, onClickView));
        AnalyticsParams analyticsParams = new AnalyticsParams();
        if (needsBatteryPermission()) {
            analyticsParams.put(ExtraKey.MODE, ExtraValue.WITH_PERMISSION_REQUEST);
        } else {
            analyticsParams.put(ExtraKey.MODE, ExtraValue.WITHOUT_PERMISSION_REQUEST);
        }
        // Tracked each time the layout is set up, that is, each time this dialog is shown.
        AnalyticsManager.monitor.trackEventWithParams(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION, analyticsParams);
    }

    private void toggleMoreInfo(View learnMoreLayout, ImageView learnMoreImageView) {
        // Visibility of the section decides the direction. The icon shows expand_more while
        // collapsed and expand_less while expanded. Only expanding is tracked.
        if (learnMoreLayout.getVisibility() == View.VISIBLE) {
            learnMoreLayout.setVisibility(View.GONE);
            learnMoreImageView.setImageResource(R.drawable.ic_expand_more);
        } else {
            learnMoreImageView.setImageResource(R.drawable.ic_expand_less);
            learnMoreLayout.setVisibility(View.VISIBLE);
            // track that we are interested on more info
            AnalyticsManager.monitor.trackEvent(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION_CLICKINGIT);
        }
    }

    private void onMoreInfoIconClicked(View learnMoreLayout, ImageView learnMoreImageView, View view) {
        this.toggleMoreInfo(learnMoreLayout, learnMoreImageView);
    }

    private void onMoreInfoIconTouched(View learnMoreLayout, ImageView learnMoreImageView, View view) {
        this.toggleMoreInfo(learnMoreLayout, learnMoreImageView);
    }

    private void onMoreInfoLinkClicked(View learnMoreLayout, ImageView learnMoreImageView, View view) {
        this.toggleMoreInfo(learnMoreLayout, learnMoreImageView);
    }

    private void onMoreInfoLinkTouched(View learnMoreLayout, ImageView learnMoreImageView, View view) {
        this.toggleMoreInfo(learnMoreLayout, learnMoreImageView);
    }


    // Resets the recorded dismissal time of the dialog
    private static void clearDialogDismissal(TroubleShootingStatus status) {
        // 0 rather than removing the key, because shouldShowDialog treats any value <= 0 as "show
        // now".
        setDialogLastDismissed(status, 0L);
    }

    private static void setDialogLastDismissed(TroubleShootingStatus status, long timestamp) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.putLong(String.format("AUTO_IMPORT_DIALOG_LAST_DISMISSED_%s", status.toString()), timestamp);
        // Notifies listeners after the write so other observers of the Configuration see the new
        // timestamp.
        configuration.notifyChanged();
    }

    private boolean isBatteryOptimizationFlagEnabled() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return configuration.getBooleanValue("CONF_KEY_BATTERY_OPTIMIZATION_FLAG_ENABLED", false);
    }

    private static void setBatteryOptimizationFlag() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.putBoolean("CONF_KEY_BATTERY_OPTIMIZATION_FLAG_ENABLED", true);
        configuration.notifyChanged();
    }

    private boolean needsBatteryPermission() {
        String packageName = this.screenHost.getUiScreen().getApplicationContext().getPackageName();
        PowerManager pm = (PowerManager) this.screenHost.getUiScreen().getSystemService("power");
        // With the flag off, permission is needed without checking anything else. With it on,
        // permission is needed only if the app holds REQUEST_IGNORE_BATTERY_OPTIMIZATIONS and the
        // system still optimizes it; a denied permission gives false.
        if (!isBatteryOptimizationFlagEnabled()) {
            return true;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this.screenHost.getUiScreen(), "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                == PackageManager.PERMISSION_GRANTED
                && !pm.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }
        return false;
    }

    private void refreshBatteryOptimizationFlag() {
        String packageName = this.screenHost.getUiScreen().getApplicationContext().getPackageName();
        PowerManager pm = (PowerManager) this.screenHost.getUiScreen().getSystemService("power");
        // Only ever sets the flag to true, never clears it. It is set when it was off, or when it
        // was on and the app holds the permission and is already exempt from optimizations.
        boolean useFlag = false;
        if (isBatteryOptimizationFlagEnabled()) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this.screenHost.getUiScreen(), "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    == PackageManager.PERMISSION_GRANTED
                    && pm.isIgnoringBatteryOptimizations(packageName)) {
                useFlag = true;
            }
        } else {
            useFlag = true;
        }
        if (useFlag) {
            this.setBatteryOptimizationFlag();
        }
    }

    private void openIgnoreBatterySettingsIfNeeded(TroubleShootingStatus status) {
        // Only the auto import trouble leads to the optimization screen. Battery saver dismissals
        // never do.
        if (status == TroubleShootingStatus.AUTO_IMPORT_TROUBLE && this.needsBatteryPermission()) {
            this.openBatteryOptimizationSettings();
            AnalyticsManager.monitor.trackEvent(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_SYSTEM_SCREEN);
        }
    }

    private void openBatteryOptimizationSettings() {
        String packageName = screenHost.getUiScreen().getApplicationContext().getPackageName();
        // The package: URI names this app, so the system request targets it.
        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + packageName));
        screenHost.getUiScreen().startActivity(intent);
    }


    // Dialog Actions
    private Runnable createCloseAction(TroubleShootingStatus status) {
        // Wrapped as a Runnable so the dialog spec can run it from a button.
        return () -> this.markTroubleClosed(status);
    }
    // triggers trouble close action.
    // This include removing the trouble from the troubleshooting monitor status
    private void markTroubleClosed(TroubleShootingStatus status) {
        this.dialogShown = false;
        // Writes the closed flag and feeds the status back into the monitor. The monitor's
        // isTroubleOpen filter then stops that trouble from reaching start again.
        TroubleshootingStatusMonitor.getInstance().closeTrouble(status);
    }

    private Runnable createDismissAction(TroubleShootingStatus status) {
        return () -> this.dismissAndRecord(status);
    }

    // records the dismissal so the dialog waits a day before showing again,
    // and asks for the battery permission for auto import trouble
    private void dismissAndRecord(TroubleShootingStatus status) {
        this.dialogShown = false;
        // Cancelling also records a notification dismissal, so both the dialog and the
        // notification wait a day.
        this.cancelNotification(status);
        // Uses the current time, which shouldShowDialog compares against DAY_MILLIS.
        setDialogLastDismissed(status, System.currentTimeMillis());
        this.openIgnoreBatterySettingsIfNeeded(status);
    }

    private void cancelNotification(TroubleShootingStatus status) {
        TroubleshootingNotifier.getInstance().dismissNotification(status);
    }

    private Runnable createBatterySaverAction() {
        return () -> this.openBatterySaverOrSettings();
    }
    private boolean openBatterySaverSettings() {
        try {
            // Any exception, such as no activity handling the action, reports false instead of
            // propagating.
            this.screenHost.getUiScreen().startActivity(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void openBatterySaverOrSettings() {
        // Records the dismissal first, so the dialog is throttled even if no settings screen
        // opens.
        this.createDismissAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE).run();
        if (!this.openBatterySaverSettings()) {
            // Falls back to the general settings screen when the battery saver screen cannot be
            // started. The fallback's result is not checked.
            this.openGeneralSettings();
        }
    }

    private boolean openGeneralSettings() {
        try {
            this.screenHost.getUiScreen().startActivity(new Intent("android.settings.SETTINGS"));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isNotShowing(TroubleShootingStatus status) {
        // The status is ignored; only the single-dialog guard matters.
        return !this.dialogShown;
    }
}
