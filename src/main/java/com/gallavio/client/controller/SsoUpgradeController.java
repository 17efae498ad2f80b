/*
 * Opens the external upgrade page with an SSO id. start shows a wait message when an activity is
 * present and then fetches the SSO id on a new thread through SsoidFetchTask, with an
 * UpgradeResponseHandler as listener. The handler stores the state and expiration time it is
 * given. When the id arrives it hides the wait message, then either opens the web view screen with
 * the upgrade URL and callback, or shows an error message.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.display.ScreenNavigator;
import app.localization.MessageResolver;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.SsoidFetchTask;
import com.gallavio.util.Logger;

import okhttp3.HttpUrl;

import java.util.Optional;

import java.util.HashMap;
import java.util.Map;

public class SsoUpgradeController implements  SsoStarter {

    private static final String TAG_LOG = "AccountSettingsStorageController";

    private final Configuration configuration;
    private final Customization customization;
    private final ScreenNavigator screenManager;
    private final MessageResolver strings;
    private final Optional<Activity> activityHolder;

    /**
     * Stays -1 when no activity was present, and hideWaitMessage then does nothing.
     */
    private int progressId = -1;

    public SsoUpgradeController(Controller controller, Optional<Activity> activityHolder) {
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.screenManager = controller.getConnectionProvider();
        this.strings = controller.getStorage();
        this.activityHolder = activityHolder;
    }

    private static String upgradeUrlMalformedMessage(String upgradeUrl) {
        return "External Upgrade Url is malformed " + upgradeUrl;
    }

    private void showWaitMessage() {
        if (activityHolder.isPresent()) {
            progressId = screenManager.getStatusCode(
                    activityHolder.get(),
                    strings.getString("sso_integration_message_wait"));
        }
    }

    private void hideWaitMessage() {
        if (activityHolder.isPresent() && progressId != -1) {
            screenManager.startActivityForResult(activityHolder.get(), progressId);
        }
    }

    private void runSsoFlow(SettingsListener settingsListener) {
        SsoidFetchTask ssoid = new SsoidFetchTask(settingsListener, configuration);
        ssoid.fetchSsoid();
    }

    @Override
    public void start() {
        showWaitMessage();
        SettingsListener settingsListener = new UpgradeResponseHandler();

        // The fetch runs off the calling thread; start returns right after launching it.
        Thread ssoidGetterThread = new Thread(() -> runSsoFlow(settingsListener));
        ssoidGetterThread.start();
    }

    /**
     * Appends the SSO id under the customized parameter name and an "expirationtime" parameter to
     * the configured upgrade URL. Example: parameter name p, id s and time 1700 add
     * "p=s&expirationtime=1700" after any existing query. A URL that cannot be parsed is logged
     * and rethrown as IllegalArgumentException.
     */
    @NonNull
    protected String getUpgradeUrl(String ssoid, long expirationTime) {

        String upgradeParamName = customization.getExternalUpgradeWithSsoIntegrationParameterName();
        String externalUpgradeUrl = customization.getExternalUpgradeUrl();

        try {
            HttpUrl url = HttpUrl.get(externalUpgradeUrl);
            url = appendUrlParams(url, ssoid, expirationTime, upgradeParamName);
            return url.uri().toString();

        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> upgradeUrlMalformedMessage(externalUpgradeUrl), e);
            throw new IllegalArgumentException("External Upgrade Url is malformed " + externalUpgradeUrl, e);
        }
    }

    private HttpUrl appendUrlParams(HttpUrl url, String ssoid, long expirationTime, String upgradeParamName) {
        return url.newBuilder()
                .addQueryParameter(upgradeParamName, ssoid)
                .addQueryParameter("expirationtime", String.valueOf(expirationTime))
                .build();
    }

    public class UpgradeResponseHandler extends SettingsListener {

        /**
         * Starts at -1 and is set by onCountChanged. State 0 opens the upgrade page, 1 shows an
         * error message, and any other value does nothing, so onCountChanged must come before
         * onTextChanged for anything to happen.
         */
        private int state = -1;
        /**
         * Set by onTimestampChanged and stays 0 if that callback never arrives before
         * onTextChanged.
         */
        private long expirationTime = 0;

        @Override
        public void onTextChanged(String ssoid) {
            hideWaitMessage();

            switch (state) {
                case 0:
                    String upgradeLink = getUpgradeUrl(ssoid, expirationTime);
                    Logger.traceWith(TAG_LOG, () -> upgradeLinkMessage(upgradeLink));

                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("PARAM_URL", upgradeLink);
                    paramsMap.put("PARAM_CALLBACK", customization.getExternalUpgradeWithSsoIntegrationCallback());
                    // With an activity the web view starts from it; without one the current screen
                    // is replaced.
                    if(activityHolder.isPresent()) {
                        screenManager.startActivityScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, activityHolder.get(), paramsMap);
                    } else {
                        screenManager.replaceScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, paramsMap);
                    }
                    break;
                case 1:
                    String errorMessage = strings.getString("sso_integration_message_error");
                    screenManager.showMessage(errorMessage);
                    break;
                case -1:
                // ignore
            }
        }

        @Override
        public void onCountChanged(int count) {
            state = count;
        }

        @Override
        public void onTimestampChanged(long ts) {
            expirationTime = ts;
        }

        private static String upgradeLinkMessage(String upgradeLink) {
            return "upgradeLink: " + upgradeLink;
        }
    }
}
