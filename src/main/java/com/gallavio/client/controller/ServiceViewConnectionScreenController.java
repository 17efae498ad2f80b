/*
 * Drives the screen that shows a connected external service and disconnects it. confirmDisconnect
 * asks for confirmation, and disconnectAgain starts a DisconnectThread. That thread shows a
 * progress dialog, deletes pending-download keys owned by the service, revokes the service through
 * ExternalServiceHandler, sends an analytics event and schedules delayed refreshes. On success a
 * background refresh of the service then clears its import sources and authorization and reports
 * the result to the screen; on failure the dialog is dismissed and an error shown. The getters
 * supply localized text with ${SERVICE_NAME} replaced by the display name.
 */
package com.gallavio.client.controller;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import analytics.AnalyticsManager;

import app.display.AccountDisconnectionScreen;
import app.display.ScreenNavigator;

import app.download.PendingDownloadDao;
import app.download.PendingDownloadStore;

import app.dropped.ExternalService;
import app.dropped.ExternalServiceRepository;

import app.localization.MessageResolver;

import app.mediametadata.MediaMetadataUtils;

import app.plugins.SourceManager;
import app.plugins.SyncSource;

import tracking.AnalyticsParams;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceViewConnectionScreenController {

    /**
     * Not final, because detachAccount sets it to null and the success callback must cope with
     * that.
     */
    private AccountDisconnectionScreen account;
    private final ExternalService service;
    private final Controller controller;
    private final ScreenNavigator dialogs;
    private final MessageResolver strings;

    public ServiceViewConnectionScreenController(AccountDisconnectionScreen account,
                                                 ExternalService service,
                                                 Controller controller,
                                                 MessageResolver strings)
    {
        this.account = account;
        this.service = service;
        this.controller = controller;
        this.dialogs = controller.getConnectionProvider();
        this.strings = strings;
    }

    private class DisconnectThread extends Thread {

        @Override
        public void run() {
            Exception failure = null;
            // The returned id ties the later dismissProgressDialog calls to this dialog.
            int requestId = dialogs.showSimpleDialog(account, strings.getString("message_please_wait"),  null );

            try {
                // The steps run in order, and an exception from any of them skips the rest and is
                // shown as an error; failures inside the pending-download stream are only logged
                // by RxUtils.logError.
                revokeAuthorization();
                createServiceHandler().revokeService(service);
                sendDeactivationEvent();
                scheduleDelayedRefreshes();
            } catch (Exception exc) {
                failure = exc;
                Logger.errorWithCause(TAG_LOG, ServiceViewConnectionScreenController::getRevokeFailureMessage, failure);
            }

            if (failure == null) {

                // Local service state is cleared only after the background refresh calls back.
                // onFinished does this whatever the value of success.
                controller.getMediaController().refreshServiceInBackground(service.getServiceName(), new ExternalServiceRepository.ServiceCallback() {
                    @Override
                    public void onFinished(boolean success) {
                            // We clear all the configuration of the lastly disconnected service
                            service.setImportSources(new Vector<String>());
                            service.setAuthorized(false);
                            controller.getMediaController().saveService(service);

                            // Read once into a local so the null check and the calls below see the
                            // same value even if detachAccount runs meanwhile.
                            AccountDisconnectionScreen screen = account;
                            if (screen != null) {
                                screen.setAccountDisconnectionResult(true);
                                dialogs.dismissProgressDialog(screen, requestId);

                                dialogs.showScreen(screen);
                            }
                    }

                    @Override
                    public void onStarted() { }
                });

            } else {
                // Error code EXT-SRV-1015 selects the import-in-progress message naming the
                // service; any other failure gets the generic message.
                String errorMessage = isImportInProgressException(failure) ?
                        StringUtil.replaceAllOccurrences(strings.getString("service_viewconnection_screen_disconnect_failed_importinprogress_message")
                                ,"${SERVICE_NAME}", service.getDisplayName())
                        : strings.getString("service_viewconnection_screen_disconnect_failed_message");

                dialogs.dismissProgressDialog(account, requestId);
                dialogs.showError(account, errorMessage);
            }
        }

        private void revokeAuthorization() {
            PendingDownloadStore eventBus = controller.getEventBus();
            if (eventBus != null) {
                // take(1) handles only the first emitted set of keys, so the stream ends after one
                // pass, deleting each key that passes the filter.
                eventBus.observeKeys()
                        .take(1)
                        .flatMapIterable(pendingDownloadDaoDownloadItemRefs -> pendingDownloadDaoDownloadItemRefs)
                        .filter(this::isOwnedByThisService)
                        .subscribe(this::removeAuthorization, RxUtils.logError);
            }
        }

        private void removeAuthorization(PendingDownloadDao.DownloadItemRef item) {
            controller.getEventBus().deleteKey(item);
        }

        /**
         * A key belongs to this service when its item is gone from the table or its origin column
         * equals the service name; an unknown source or a null origin keeps the key.
         */
        private boolean isOwnedByThisService(PendingDownloadDao.DownloadItemRef downloadItemRef) {
            SourceManager sources = controller.getTaskQueue();
            SyncSource source = sources.getSourceById(downloadItemRef.getRefreshableId());
            if (source != null) {
                Table table = source.getTable();
                Record rec = MediaMetadataUtils.findItemByKey(downloadItemRef.getItemId(), table);
                if (rec == null) {
                    return true;
                }
                String columnValue = MediaMetadataUtils.getStringColumn("origin", rec);
                if (columnValue != null) {
                    return columnValue.equals(service.getServiceName());
                }
            }
            return false;
        }
    }

    /**
     * Refreshes the connection provider at 2, 5, 8 and 15 seconds on one scheduler thread; after
     * shutdown the tasks already scheduled still run, and then the thread ends.
     */
    private void scheduleDelayedRefreshes() {

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        scheduler.schedule(
                () -> { refreshSyncStatusFirst();},
                2,
                TimeUnit.SECONDS);

        scheduler.schedule(
                () -> { refreshSyncStatusSecond();},
                5,
                TimeUnit.SECONDS);

        scheduler.schedule(
                () -> { refreshSyncStatusThird();},
                8,
                TimeUnit.SECONDS);

        scheduler.schedule(
                () -> { refreshSyncStatusFourth();},
                15,
                TimeUnit.SECONDS);

        scheduler.shutdown();

    }

    private static void refreshSyncStatusFirst() {
        Controller.getInstance().getConnectionProvider().refresh();
    }

    private static void refreshSyncStatusSecond() {
        Controller.getInstance().getConnectionProvider().refresh();
    }

    private static void refreshSyncStatusThird() {
        Controller.getInstance().getConnectionProvider().refresh();
    }

    private static void refreshSyncStatusFourth() {
        Controller.getInstance().getConnectionProvider().refresh();
    }




    /**
     * Analytics failures are logged and swallowed so they cannot fail the disconnect.
     */
    private void sendDeactivationEvent() {
        try {
            AnalyticsParams params = new AnalyticsParams();

            params.put(ExtraKey.CLOUD, service.getServiceName());
            params.putValue(ExtraKey.ACTION, ExtraValue.DISABLE);

            AnalyticsManager.monitor.track(Event.XCLOUD, params);
        } catch (Exception e) {
            com.gallavio.util.Logger.errorWithCause(TAG_LOG, ServiceViewConnectionScreenController::getDeactivationFailureMessage, e);
        }
    }

    private boolean isImportInProgressException(Exception e) {
        if (e instanceof SapiException) {
            SapiException sapiException = (SapiException) e;
            if ("EXT-SRV-1015".equals(sapiException.getCode())) {
                return true;
            }
        }

        return false;
    }

    // Wrapper for testing suppport
    protected ExternalServiceHandler createServiceHandler(){
        return new ExternalServiceHandler(controller);
    }

    public void disconnectAgain() {
            // Starts the disconnect only when the navigator's isScreenVisible check passes for
            // this screen.
            if (dialogs.isScreenVisible(account, strings.getString("no_connection_toast"))) {
                new DisconnectThread().start();
            }
    }

    public void confirmDisconnect() {
        if(dialogs.isScreenVisible(account, strings.getString("no_connection_toast"))) {
            String message = strings.getString("service_viewconnection_screen_disconnect_confirmation_message");
            message = StringUtil.replaceAllOccurrences(message, "${SERVICE_NAME}", service.getDisplayName());

            // The confirm action calls disconnectAgain, which repeats the visibility check before
            // starting the thread.
            dialogs.showTimedDialogWithId(account, message,
                    this::disconnectAgain,
                    null,
                    0
                );
        }
    }

    /**
     * Returns the account name, not the service name.
     */
    public String getServiceName() {
        return service.getAccountName();
    }

    public String getDescription() {
        // Uses the service name when the description string is missing, then puts the display name
        // in place of ${SERVICE_NAME}.
        return StringUtil.replaceAllOccurrences(strings.getStringOrDefault("service_viewconnection_screen_description", service.getServiceName()),
                "${SERVICE_NAME}", service.getDisplayName());
    }

    public String getIntroText() {
        return strings.getString("service_viewconnection_screen_intro");
    }

    public String getTitle() {
        return StringUtil.replaceAllOccurrences(strings.getString("service_viewconnection_screen_title"),
                "${SERVICE_NAME}", service.getDisplayName());
    }

    public void detachAccount() {
        // From now on the success callback skips its screen updates, while the failure path passes
        // the field as it then stands.
        account = null;
    }

    private static String getDeactivationFailureMessage() {
        return "Failed to send deactivation event to monitor";
    }

    private static String getRevokeFailureMessage() {
        return "Failed to revoke service authorization";
    }

    static final String TAG_LOG = "ServiceViewConnectionScreenController";
}
