/*
 * Drives the email request screen: it pre-fills a stored default address, validates what the user
 * enters and saves a valid address in the background. onContinue checks the address and either
 * shows an empty or invalid error or starts an EmailUpdateThread, which opens a progress dialog
 * and subscribes to the repository's save. On success the thread dismisses progress, stores the
 * address in the current profile, clears the pending-email flag and moves the screen on. On
 * failure it maps the exception's code to a localized error message. Outcomes are tracked as
 * analytics events, and the progress dialog id lives in a static field shared by every instance.
 */
package com.gallavio.client.controller;

import analytics.AnalyticsManager;
import app.display.EmailScreen;
import app.display.ScreenNavigator;
import app.email2.EmailRepository;
import app.localization.MessageResolver;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.sapi.SAPIException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import tracking.AnalyticsParams;

public class EmailRequestScreenController {
    private final static String TAG_LOG = "EmailRequestScreenController";
    /**
     * Holds the id of the open progress dialog, or -1 when none is open; being static, it is
     * shared across all instances, so showProgress opens at most one dialog until dismissProgress
     * resets it.
     */
    private static int progressId = -1;

    private final MessageResolver strings;
    private final Configuration configuration;
    private final ScreenNavigator dialogs;
    private final EmailRepository emailService;
    private final EmailScreen screen;
    private final ProfileHelper profileHelper;

    public EmailRequestScreenController(EmailScreen screen, Configuration configuration,
                                        MessageResolver strings, ScreenNavigator dialogs,
                                        EmailRepository emailService, ProfileHelper profileHelper) {
        this.screen = screen;
        this.configuration = configuration;
        this.strings = strings;
        this.dialogs = dialogs;
        this.emailService = emailService;
        this.profileHelper = profileHelper;
    }

    public boolean isAvailable() {
        return true;
    }


    public void onContinue() {
        Logger.traceWith(TAG_LOG, () -> continueTag());
        // Unless the navigator reports pending actions, the method returns without doing anything,
        // not even tracking the continue event.
        if (!dialogs.hasPendingActions()) {
            return;
        }
        AnalyticsManager.monitor.trackEvent(Event.EMAIL_REQUEST_CONTINUE);
        String email = screen.getEmail();

        if (isValidEmail(email)) {
            new EmailUpdateThread(email).start();
        } else {
            String errorMessage;
            // A null address falls to the invalid-address message; only a non-null address that is
            // blank after trimming, such as "  ", gets the empty-address message.
            if (null != email && email.trim().isEmpty()) {
                errorMessage = strings.getString("common_empty_email_address");
            } else {
                errorMessage = strings.getString("common_invalid_email_address");
            }
            showError(errorMessage);
            AnalyticsManager.monitor.trackEvent(Event.EMAIL_REQUEST_FAILED_INVALID_EMAIL);
        }
    }

    private static String continueTag() {
        return "continuePressed";
    }

    /**
     * Runs the save off the calling thread; run catches exceptions thrown directly by showStarted
     * or submitEmail, while errors from the save itself arrive through onFailure.
     */
    private class EmailUpdateThread extends Thread {

        private final String email;

        public EmailUpdateThread(String email) {
            this.email = email;
        }

        @Override
        public void run() {
            try {
                showStarted();
                submitEmail(email);
            } catch (Exception e) {
                handleError(e);
            }
        }

        private void handleError(final Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> failedMessage(), e);
            dismissProgress();

            AnalyticsParams params = new AnalyticsParams();
            // Both exception types carry a code that is recorded under ExtraKey.CODE and used to
            // look up the message; any other exception uses the "generic" code and sends the event
            // without a code extra.
            if (e instanceof SAPIException) {
                String code = ((SAPIException) e).getCode();
                params.put(ExtraKey.CODE, code);
                showError(getStrings(EmailRequestScreenController.this).getErrorMessage(code, "emailvalidation"));
            } else if (e instanceof SapiException) {
                String code = ((SapiException) e).getCode();
                params.put(ExtraKey.CODE, code);
                showError(getStrings(EmailRequestScreenController.this).getErrorMessage(code, "emailvalidation"));
            } else {
                showError(getStrings(EmailRequestScreenController.this).getErrorMessage("generic", "emailvalidation"));
            }
            AnalyticsManager.monitor.trackEventWithExtras(Event.EMAIL_REQUEST_FAILED_SERVER_ERROR, params);
        }

        private static String failedMessage() {
            return "Email update failed";
        }

        private void showStarted() {
            Logger.info(TAG_LOG, () -> startedMessage());
            showProgress(getStrings(EmailRequestScreenController.this).getString("message_please_wait"));
        }

        private static String startedMessage() {
            return "Email update started";
        }

        private void handleSuccess(final String email) {
            Logger.info(TAG_LOG, () -> succeededMessage());
            dismissProgress();
            EmailRequestScreenController.this.saveEmail(email);
            getScreen(EmailRequestScreenController.this).goToNextScreen();
        }

        private static String succeededMessage() {
            return "Email update succeeded";
        }

        private void submitEmail(final String email) {
            // ignoreElement discards the returned value, so only completion or error matter;
            // completion calls handleSuccess with the address, and an error is cast to Exception
            // for handleError.
            getEmailService(EmailRequestScreenController.this).saveEmail(email).ignoreElement().subscribe(() -> onSuccess(email), e -> onFailure(e));
        }

        private void onSuccess(final String email) throws Throwable {
            handleSuccess(email);
        }

        private void onFailure(final Throwable e) throws Throwable {
            handleError((Exception) e);
        }
    }

    private boolean isValidEmail(String email) {
        return StringUtil.isEmail(email);
    }

    /**
     * Reached from handleSuccess once the repository save has completed, so the local profile and
     * the pending flag change only after the server accepted the address.
     */
    protected void saveEmail(final String email) {
        Logger.traceWith(TAG_LOG, () -> emailUpdatedTag());
        ProfileData profile = profileHelper.getCurrentProfile();
        profile.setEmail(email);
        profileHelper.saveProfile(profile);
        configuration.setEmailRequestPending(false);
        configuration.notifyChanged();

    }

    private static String emailUpdatedTag() {
        return "emailUpdated";
    }

    protected void dismissProgress() {
        if (progressId != -1) {
            dialogs.dismissProgressDialog(screen, progressId);
            progressId = -1;
        }
    }

    /**
     * The stored default is copied to the screen only when it is not blank; the start event is
     * tracked in either case.
     */
    public void loadDefaultEmail() {
        String email = configuration.getStore().getDefaultEmail();
        if (StringUtil.isNotBlank(email)) {
            Logger.info(TAG_LOG, () -> defaultEmailMessage(email));
            screen.setEmail(email);
        }
        AnalyticsManager.monitor.trackEvent(Event.EMAIL_REQUEST_START);
    }

    private static String defaultEmailMessage(String email) {
        return "Found default email address: " + email;
    }

    protected void showError(String errorMessage) {
        dialogs.showError(screen, errorMessage);
    }

    protected void showProgress(String message) {
        // A second call while a dialog is open keeps the existing id and shows nothing new.
        if (progressId == -1) {
            progressId = dialogs.showInfoDialog(screen, message);
        }
    }

    /**
     * Static accessor that the inner thread uses to reach the controller's fields.
     */
    static MessageResolver getStrings(final EmailRequestScreenController controller) {
        return controller.strings;
    }

    static EmailScreen getScreen(final EmailRequestScreenController controller) {
        return controller.screen;
    }

    static EmailRepository getEmailService(final EmailRequestScreenController controller) {
        return controller.emailService;
    }
}
