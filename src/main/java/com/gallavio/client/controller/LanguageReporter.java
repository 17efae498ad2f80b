/*
 * Reports the device's default locale language to a portal as the property portal.language, unless
 * a property lookup shows it is already there. handleLanguageStatus is the entry point: it runs
 * the report inline or on a worker thread, and the worker first skips everything while the
 * configuration says a credential check is pending. Each report first calls checkLanguageReported,
 * which stores its result in the configuration's reset-requested flag, and reportLanguage then
 * reads that flag to decide whether to send. Failures on either path are only logged.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class LanguageReporter {
    private final Controller controller;
    private final Configuration configuration;

    public LanguageReporter(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Background variant of the report; unlike the inline path it gives up, with a debug log,
     * while the credential check is still pending.
     */
    private class ReportLanguageThread extends Thread {

        private String credentialsNotReadyMessage() {
            return "Credentials are not ready, unable to set terms and conditions to accepted";
        }

        private String errorSavingStatusMessage(Exception e) {
            return "Error saving language status: " + e;
        }

        @Override
        public void run() {
            if(configuration.isCredCheckPending()) {
                Logger.debugWith(LOG_TAG, () -> credentialsNotReadyMessage());
                return;
            }

            try {
                reportLanguage();
            } catch (Exception e) {
                Logger.traceWith(LOG_TAG, () -> errorSavingStatusMessage(e));
            }
        }
    }

    private static String alreadyReportedMessage() {
        return "Language already reported";
    }

    private static String notReportedMessage() {
        return "Language not reported";
    }

    private static String notAcceptedMessage() {
        return "Language not accepted due response is null";
    }

    /**
     * checkLanguageReported must run first because it sets the flag tested here: true means the
     * property already has a value, so nothing is sent; otherwise a one-entry map such as
     * portal.language=en is sent.
     */
    private void reportLanguage() throws Exception {
        checkLanguageReported();
        if(!configuration.getResetRequested()) {
            PropertiesHandler portalClient = createPortalClient();
            HashMap<String, String> properties = new HashMap<String, String>();
            final String language = Locale.getDefault().getLanguage();
            Logger.traceWith(LOG_TAG, () -> reportingMessage(language));
            properties.put("portal.language", language);
            portalClient.setProperties(properties);
        }

    }

    /**
     * Protected so another class can supply the client; checkLanguageReported also accepts a null
     * return, leaving the flag as it was.
     */
    protected PropertiesHandler createPortalClient() {
        return new PropertiesHandler(controller);
    }

    private String LOG_TAG                 = "UserLanguageHandler";

    /**
     * A non-empty lookup result sets the flag to true, while an empty or null result sets it to
     * false. The configuration is notified even when the client is null.
     */
    protected void checkLanguageReported() throws Exception {
        PropertiesHandler portalClient = createPortalClient();
        Vector<String> propertyId = new Vector<String>();
        propertyId.add("portal.language");
        if(portalClient != null) {
            if(portalClient.getProperties(propertyId) != null) {
                if(portalClient.getProperties(propertyId).size() > 0) {
                    Logger.traceWith(LOG_TAG, () -> alreadyReportedMessage());
                    configuration.setResetRequested(true);
                }else {
                    Logger.traceWith(LOG_TAG, () -> notReportedMessage());
                    configuration.setResetRequested(false);
                }
            } else {
                Logger.traceWith(LOG_TAG, () -> notAcceptedMessage());
                configuration.setResetRequested(false);
            }
        }
        configuration.notifyChanged();
    }

    private static String savingStatusMessage() {
        return "Saving Language status";
    }

    private static String errorSavingMessage(Exception e) {
        return "Error saving language status: " + e;
    }

    private static String reportingMessage(String language) {
        return "Reporting language " + language;
    }

    public void handleLanguageStatus(boolean background) {
        Logger.traceWith(LOG_TAG, () -> savingStatusMessage());
        if(background) {
            new ReportLanguageThread().start();
        } else {
            try {
                reportLanguage();
            } catch (Exception e) {
                Logger.traceWith(LOG_TAG, () -> errorSavingMessage(e));
            }
        }
    }

}
