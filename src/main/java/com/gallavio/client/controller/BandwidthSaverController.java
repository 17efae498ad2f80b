package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;

import app.display.BaseScreen;
import app.localization.MessageResolver;
import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;

import com.gallavio.util.Logger;

/**
 * Controller for ensuring that transfers are allowed to happen only when the right conditions
 * apply (i.e. decide whether a transfer needs user authorization if the bandwidth is saver).
 *
 */
public class BandwidthSaverController {

    private final Configuration configuration;
    private final Customization customization;
    private final MessageResolver localizer;

    public interface TransferFlagsCallback extends TransferCallback {
        void setFlags(boolean wasBwsOn, boolean isCancelAllowed);
    }

    /**
     * setResult is called with false when no confirmation was needed or the model did not hold the
     * transfer, and with true when the user chose continue in the dialog.
     */
    public interface TransferCallback {
        boolean allowBytes(long size);
        void setResult(boolean allow);
    }

    public interface TransferAction extends Runnable {
    }

    public BandwidthSaverController(Configuration configuration, Customization customization, MessageResolver localizer) {
        this.configuration = configuration;
        this.customization = customization;
        this.localizer = localizer;
    }

    public enum NetworkTransferPolicy {
        TRANSFER_POLICY_WIFI,
        TRANSFER_POLICY_3G;

        public static NetworkTransferPolicy getCurrentNetworkPolicy() {
            FeatureFlags features = PlatformLocator.getFeatures();
            // Reports the 3G policy when debug is enabled in the feature flags, and Wi-Fi
            // otherwise.
            return (features.isDebugEnabled()) ? TRANSFER_POLICY_3G : TRANSFER_POLICY_WIFI;
        }
    }

    /**
     * Set by shouldAskUser and read by runTransfer right after it, so the two calls must stay in
     * that order.
     */
    private boolean bandwidthSaverActive = false;

    /**
     * Becomes true only when the user accepts the dialog. Every other path clears it.
     */
    private boolean pending = false;

    private static String getDeclineLog() {
        return "User decline the task";
    }

    private static void logDecline() {
        Logger.debugWith("BandwidthSaverController", BandwidthSaverController::getDeclineLog);
    }

    private static String getBwsNeededLog() {
        return "BWS is needed.";
    }

    private static String getTaskAcceptedLog() {
        return "Task accepted";
    }

    /**
     * Marks the transfer as pending before reporting acceptance.
     */
    private void accept(TransferCallback callback) {
        pending = true;
        callback.setResult(true);
    }

    private void decline(TransferAction decline) {
        pending = false;
        decline.run();
    }

    /**
     * Default decline used by runTransferDefault, which only logs.
     */
    private TransferAction declineAction = BandwidthSaverController::logDecline;

    /**
     * Returns the policy used for the bandwidth saver controller.
     */
    public int getPolicy() {
        return configuration.getBandwidthSaverStatus();
    }

    /**
     * Checks if a dialog asking for confirmation should be shown when the parameters are the input.
     *
     * @return true if the user should be asked for authorization; false otherwise.
     */
    public boolean shouldAskUser() {
        FeatureFlags features = PlatformLocator.getFeatures();
        boolean sharingOn = features.isSharingEnabled();
        boolean playbackOn = features.isPlaybackEnabled();

        // Sharing enabled, or playback enabled with roaming saver 2, skips asking entirely. These
        // early returns leave bandwidthSaverActive at its value from the previous call.
        if (sharingOn) {
            return false;
        }
        int roamingSaver = configuration.getRoamingSaver();
        if(playbackOn && roamingSaver == 2) {
            return false;
        }

        bandwidthSaverActive = false;

        // Policy 1 asks only when cloud is enabled, with no byte limit. Policy 2 always asks and
        // turns on the byte limit. Any other value never asks.
        switch (getPolicy()) {
            case 1: {
                final boolean cloudOn = features.isCloudEnabled();
                if (cloudOn) {
                    return true;
                }
                break;
            }
            case 2: {
                bandwidthSaverActive = true;
                return true;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * If possible the bandwidth saver is used and a confirmation dialog is shown, otherwise always the
     * continue action is executed.
     * See {@link BandwidthSaverController#runTransferDefault(BaseScreen, TransferCallback, boolean, boolean, boolean)} for more info
     *
     * @param view is the view in which the dialog should be shown
     * @param callback containing the result from the bw saver
     * @param decline is the action executed if the user cancels the transfer
     * @param downloadTransfers if the cancel action suggests that download tasks should be cancelled
     * @param uploadTransfers if the cancel action suggests that upload tasks should be cancelled
     * @param actionTransfers if the cancel action suggests that action tasks should be cancelled
     */
    public void runTransfer(BaseScreen view, TransferCallback callback, TransferAction decline,
                            final boolean downloadTransfers, final boolean uploadTransfers,
                            boolean actionTransfers) {
        // No question is needed, so the transfer goes ahead with result false and no dialog.
        if (!shouldAskUser()) {
            pending = false;
            // Allow the transfer
            callback.setResult(false);
            return;
        }
        Logger.debugWith("BandwidthSaverController", BandwidthSaverController::getBwsNeededLog);

        // Stays 0 unless policy 2 set bandwidthSaverActive. The callback decides what a limit of 0
        // means.
        long maxAllowedBytes = 0;

        if (bandwidthSaverActive) {
            maxAllowedBytes = customization.getBandwidthSaverLargeItemsMaxFileSize();
        }

        // Check if model allow the bytes
        boolean allowed = callback.allowBytes(maxAllowedBytes);

        if (!allowed) {
            Logger.debugWith("BandwidthSaverController", BandwidthSaverController::getTaskAcceptedLog);
            // the model did not want to intercept the task
            pending = false;
            callback.setResult(false);
            return;
        }

        // Without a view no dialog can be shown, so the transfer is declined at once.
        if (view == null) {
            pending = false;
            decline.run();
            return;
        }

        // User has to be notified
        String dialog_network_usage_warning_question = localizer.getString("dialog_network_usage_warning_question");

        // Download-only and upload-only transfers get their own question, using the large-items
        // wording under policy 2. Both or neither keep the general question.
        if (downloadTransfers && ! uploadTransfers) {
            if (getPolicy() == 2) {
                dialog_network_usage_warning_question =
                        localizer.getString("dialog_network_usage_for_large_items_warning_question_download");
            } else {
                dialog_network_usage_warning_question =
                        localizer.getString("dialog_network_usage_warning_question_download");
            }
        }

        if (! downloadTransfers && uploadTransfers) {
            if (getPolicy() == 2) {
                dialog_network_usage_warning_question =
                        localizer.getString("dialog_network_usage_for_large_items_warning_question_upload");
            } else {
                dialog_network_usage_warning_question =
                        localizer.getString("dialog_network_usage_warning_question_upload");
            }
        }

        String dialog_network_usage_warning_answer1 =
                localizer.getString("dialog_network_usage_warning_answer_continue");
        String dialog_network_usage_warning_answer2 = "";

        // For action transfers the second button offers a refresh choice instead of cancel. Under
        // policy 2 this also replaces the question chosen above.
        if(!actionTransfers) {
            dialog_network_usage_warning_answer2 =
                    localizer.getString("dialog_network_usage_warning_answer_cancel");
        } else {
            if (getPolicy() == 2) {
                dialog_network_usage_warning_question =
                        localizer.getString("dialog_network_usage_for_large_items_warning_question_refresh");
                dialog_network_usage_warning_answer2 =
                        localizer.getString("dialog_network_usage_warning_answer_refresh_without_large_items");
            } else {
                dialog_network_usage_warning_answer2 =
                        localizer.getString("dialog_network_usage_warning_answer_refresh_without_uploading");
            }
        }
        // The title is empty. Continue goes through accept, and the second button goes through
        // decline, which clears pending first.
        PlatformLocator.getDialogs().showConfirmDialog(view, "",
                dialog_network_usage_warning_question,
                dialog_network_usage_warning_answer1,
                () -> accept(callback),
                dialog_network_usage_warning_answer2,
                () -> decline(decline)
        );
    }

    /**
     * If possible the bandwidth saver is used and a confirmation dialog is shown, otherwise always the
     * continue action is executed.
     *
     * @param view is the view in which the dialog should be shown
     * @param callback containing the result from the bw saver
     * @param downloadTransfers if the cancel action suggests that download tasks should be cancelled
     * @param uploadTransfers if the cancel action suggests that upload tasks should be cancelled
     * @param actionTransfers if the cancel action suggests that action tasks should be cancelled
     */
    public void runTransferDefault(BaseScreen view, TransferCallback callback, final boolean downloadTransfers,
                                   final boolean uploadTransfers, boolean actionTransfers) {
        // Clears pending before starting and uses the decline action that only logs.
        pending = false;
        runTransfer(view, callback, declineAction, downloadTransfers, uploadTransfers, actionTransfers);
    }
}
