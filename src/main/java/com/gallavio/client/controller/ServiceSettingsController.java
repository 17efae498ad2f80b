/*
 * Drives the import activation screen for one ExternalService. It supplies localized texts,
 * replacing the ${SERVICE_NAME} and ${APP_SERVICE_NAME} placeholders with display names, and runs
 * the activation. activate runs triggerImport on the io scheduler while a wait dialog is shown. On
 * the main thread it then dismisses the dialog, refreshes the menu, and runs either the success
 * steps or an error message. On success it records analytics and copies import keys from matching
 * active media sources into the service before saving it. It then updates the import listener,
 * flags the screen, shows the message, and marks those sources as imported.
 */
package com.gallavio.client.controller;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.MediaSyncSource;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;

import app.display.ImportActivationScreen;
import app.display.ScreenNavigator;
import app.dialog.PlatformLocator;
import app.dropped.ExternalService;
import app.dropped.ExternalServiceRepository;
import app.localization.MessageResolver;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller for the external service import activation screen.
 */
public class ServiceSettingsController {

    /**
     * Set to null by detach; invalidateScreenMenu and onActivationSucceeded check for that before
     * calling the screen.
     */
    private ImportActivationScreen screen;
    private ExternalService service;
    /**
     * Set by showWaitDialog and read by both completion paths to dismiss that same dialog.
     */
    private int progressDialogId;

    private final MessageResolver localizer;
    private final Controller controller;
    /**
     * Built once with the service given to the constructor; refreshService does not rebuild it.
     */
    private final ServiceConnectController activationHandler;
    private final ScreenNavigator dialogHelper;
    private final ImportStatusTracker importListener ;

    public ServiceSettingsController(ImportActivationScreen screen, ExternalService externalService, Controller controller, MessageResolver resources) {
        this.screen = screen;
        this.service = externalService;
        this.controller = controller;
        this.dialogHelper = controller.getConnectionProvider();
        this.localizer = resources;
        this.importListener = controller.getEventListener();
        activationHandler = new ServiceConnectController(screen, externalService, controller);
    }

    public void detach() {
        screen = null;
    }

    /**
     * Returns the i18n string for the title.
     */
    public String getTitle() {
        // The inner call replaces ${SERVICE_NAME} with the display name. The outer call then
        // replaces ${APP_SERVICE_NAME} with the "service_name" string.
        return StringUtil.replaceAllOccurrences(
                StringUtil.replaceAllOccurrences(
                        localizer.getStringOrDefault("service_settings_screen_title", service.getServiceName()),
                        "${SERVICE_NAME}",
                        service.getDisplayName()),
                "${APP_SERVICE_NAME}",
                localizer.getString("service_name"));
    }

    /**
     * Returns the name of the service to be shown in the ui.
     */
    public String getServiceName() {
        return service.getDisplayName();
    }

    /**
     * Returns the i18n text for the first description line.
     */
    public String getDescriptionLine1() {
        return localizer.getStringOrDefault("service_settings_screen_description_line1", service.getServiceName());
    }

    /**
     * Returns the i18n text for the second description line.
     */
    public String getDescriptionLine2() {
        return localizer.getStringOrDefault("service_settings_screen_description_line2", service.getServiceName());
    }

    /**
     * Returns the i18n string for the activate button.
     */
    public String getActivateButtonText() {
        return StringUtil.replaceAllOccurrences(
                localizer.getStringOrDefault("service_settings_screen_activate_button", service.getServiceName()),
                "${SERVICE_NAME}",
                service.getDisplayName());
    }

    /**
     * Reloads the service and activates it when confirmed.
     */
    public void onConfirm(boolean isConfirmed) {
        // A refusal does nothing. A confirmation reloads the service before activating, so the
        // import runs against the stored copy.
        if (isConfirmed) {
            refreshService();
            activate();
        }
    }

    private void refreshService() {
        // Looks the service up again by its internal name and replaces the field, so every later
        // step uses the reloaded object.
        service = controller.getMediaController().findService(service.getServiceName());
    }

    /**
     * Triggers the import activation in the background.
     */
    public void activate() {
        // doOnSubscribe is placed after subscribeOn, so the wait dialog is shown on the calling
        // thread before the import starts on the io scheduler.
        Completable.fromAction(this::triggerImport)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showWaitDialog)
                .subscribe(this::onActivationSuccess, this::onActivationError);
    }

    private void showWaitDialog(Disposable disposable) {
        progressDialogId = dialogHelper.showSimpleDialog(screen, localizer.getString("message_please_wait"), null);
    }

    private void triggerImport() throws Exception {
        // If the service already has import sources, this only logs and completes normally, so the
        // success steps still run.
        if (service.getImportSources() != null && !service.getImportSources().isEmpty()) {
            Logger.info("ServiceSettingsScreenController", ServiceSettingsController::importAlreadyTriggeredMessage);
        } else {
            createActivationHandler().activateImport(service);
        }
    }

    private void onActivationSuccess() {
        dialogHelper.dismissProgressDialog(screen, progressDialogId);
        invalidateScreenMenu();
        onActivationSucceeded();
    }

    private void onActivationError(Throwable t) {
        Logger.errorWithCause("ServiceSettingsScreenController", ServiceSettingsController::activationFailedMessage, t);
        dialogHelper.dismissProgressDialog(screen, progressDialogId);
        invalidateScreenMenu();
        showActivationError(t);
    }

    /**
     * Protected so a subclass can supply another handler. A new handler is created for each
     * import.
     */
    protected ExternalServiceHandler createActivationHandler() {
        return new ExternalServiceHandler(controller);
    }

    public boolean canActivate() {
        return service.isAvailable();
    }

    /**
     * Checks the connection, then activates the import or starts the service connection flow.
     */
    public void checkConnectionAndActivate() {
        // Nothing happens unless dialogHelper.isScreenVisible, given the no-connection toast text,
        // returns true. An authorized service is then activated directly, without a refresh;
        // otherwise the service authenticator is shown.
        if (dialogHelper.isScreenVisible(screen, localizer.getString("no_connection_toast"))) {
            if (isImportActive()) {
                activate();
            } else {
                runFallbackFlow();
            }
        }
    }


    /**
     * Opens the service connection screen.
     */
    public void openConnectionScreen() {
        Map<String, Object> data = new HashMap<String, Object>();
        // The screen receives the internal service name, not the display name.
        data.put("SERVICE_NAME_PARAM", service.getServiceName());
        dialogHelper.startScreen(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, data);
    }

    public boolean hasPendingImport() {
        return isImportActive();
    }

    private void showDeletionInProgress() {
        String message = StringUtil.replaceAllOccurrences(localizer.getStringOrDefault("service_settings_screen_activate_failed_deletioninprogress_message", service.getServiceName()), "${SERVICE_NAME}", service.getDisplayName());
        dialogHelper.showError(screen, message);
    }

    private void showActivationError(Throwable t) {
        // A SapiException with code "EXT-SRV-1015" shows the deletion-in-progress message; any
        // other error shows the generic failure.
        if (isServerError(t)) {
            showDeletionInProgress();
        } else {
            showActivationFailed();
        }
    }

    private void showActivationFailed() {
        String message = localizer.getStringOrDefault("service_settings_screen_activate_failed_message", service.getServiceName());
        dialogHelper.showError(screen, message);

    }

    private void runFallbackFlow() {
        activationHandler.showServiceAuthenticator();
    }

    private void showActivationSucceeded() {
        // The success text is shown through showError.
        String message = StringUtil.replaceAllOccurrences(localizer.getStringOrDefault("service_settings_screen_activate_succeeded_message", service.getServiceName()), "${SERVICE_NAME}", service.getDisplayName());
        dialogHelper.showError(screen, message);
    }

    private ExternalServiceRepository getServiceManager() {
        return controller.getMediaController();
    }

    /**
     * Keys are collected and the service saved before the listener and screen are updated. The
     * imported marks are set last.
     */
    private void onActivationSucceeded() {
        logActivationEvent();
        syncTaggedItems();
        if (importListener != null) {
            importListener.updateImportStatus(service);
        }
        if (screen != null) {
            screen.setImportActivatedResult(true);
        }
        dialogHelper.showScreen(screen);
        showActivationSucceeded();
        notifyImportedItems();
    }

    private void logActivationEvent() {
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.CLOUD, service.getServiceName());
        params.putValue(ExtraKey.ACTION, ExtraValue.ENABLE);
        AnalyticsManager.monitor.track(Event.XCLOUD, params);
    }

    /**
     * A source qualifies when it is active, has a table, and its source is a MediaSyncSource whose
     * service names include this service's name. All of a qualifying source's keys are added, and
     * saveService runs even if no source matched.
     */
    private void syncTaggedItems() {
        Enumeration<BaseSource> sources = controller.getTaskQueue().getSources();
        while (sources.hasMoreElements()) {
            BaseSource baseSource = sources.nextElement();
            if (baseSource.isActive()
                    && baseSource.getTable() != null
                    && baseSource.getSource() instanceof MediaSyncSource
                    && ((MediaSyncSource)baseSource.getSource()).getServiceNames().contains(service.getServiceName())) {
                for (String key : baseSource.getKeys()) {
                    service.addImportSource(key);
                }
            }
        }
        getServiceManager().saveService(service);
    }

    /**
     * Uses the same filter as syncTaggedItems but collects source IDs, which are passed to
     * markImported even when the list is empty.
     */
    private void notifyImportedItems() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Enumeration<BaseSource> sources = controller.getTaskQueue().getSources();
        while (sources.hasMoreElements()) {
            BaseSource baseSource = sources.nextElement();
            if (baseSource.isActive()
                    && baseSource.getTable() != null
                    && baseSource.getSource() instanceof MediaSyncSource
                    && ((MediaSyncSource)baseSource.getSource()).getServiceNames().contains(service.getServiceName())) {
                ids.add(baseSource.getId());
            }
        }
        PlatformLocator.getSettings().markImported(ids);
    }

    private boolean isServerError(Throwable t) {
        if (t instanceof SapiException) {
            return "EXT-SRV-1015".equals(((SapiException) t).getCode());
        }
        return false;
    }

    private boolean isImportActive() {
        return service.isAuthorized();
    }

    private void invalidateScreenMenu() {
        if (screen != null) {
            screen.invalidateMenu();
        }
    }

    private static String importAlreadyTriggeredMessage() {
        return "Import already triggered by the server";
    }

    private static String activationFailedMessage() {
        return "External service: activation failed";
    }
}
