/*
 * Reports the result of authenticating with an external service. onStarted opens a please-wait
 * dialog. onFinished closes that dialog, shows a failure message naming the service when
 * authentication failed, and passes the result to the screen, which closes. onConfirm treats
 * confirmation as a failure, and onCancel restarts a background sync with this object as the
 * callback.
 */
package com.gallavio.client.controller;

import app.display.AuthResultScreen;
import app.display.ScreenNavigator;
import app.dropped.ExternalService;
import app.dropped.ExternalServiceRepository;
import app.localization.MessageResolver;
import com.gallavio.util.StringUtil;

public class ServiceAuthController implements ExternalServiceRepository.ServiceCallback, AuthResultScreen.ConfirmationListener {

    private final AuthResultScreen view;
    private final ExternalService serviceInfo;
    private final MessageResolver strings;
    private final ScreenNavigator dialogs;
    private final ExternalServiceRepository authenticator;


    public ServiceAuthController(AuthResultScreen view, ExternalService serviceInfo, ExternalServiceRepository serviceAuth, ScreenNavigator dialogs, final MessageResolver strings) {
        this.view = view;
        this.serviceInfo = serviceInfo;
        this.authenticator = serviceAuth;
        this.dialogs = dialogs;
        this.strings = strings;
    }

    /**
     * Static id of the please-wait dialog, -1 until showProgress first runs, and shared by all
     * instances.
     */
    private static int progressId = -1;

    private void dismissProgress() {
        if (progressId != -1) {
            dialogs.dismissProgressDialog(view, progressId);
        }
    }

    private void showAuthFailed() {
        // The ${SERVICE_NAME} placeholder is filled with the service's display name.
        String message = StringUtil.replaceAllOccurrences(strings.getString("service_authentication_failed"), "${SERVICE_NAME}", serviceInfo.getDisplayName());
        dialogs.showError(view, message);
    }

    private void showProgress() {
        progressId = dialogs.showInfoDialog(view, strings.getString("message_please_wait"));
    }


    @Override
    public void onFinished(boolean success) {
        dismissProgress();

        if (!success) {
            showAuthFailed();
        }
        view.setAuthResultAndClose(success);
    }

    @Override
    public void onCancel() {
        authenticator.syncInBackground(this);
    }

    @Override
    public void onConfirm() {
        showAuthFailed();
        view.setAuthResultAndClose(false);
    }

    @Override
    public void onStarted() {
        showProgress();
    }
}
