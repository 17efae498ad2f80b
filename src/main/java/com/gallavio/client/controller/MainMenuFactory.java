/*
 * Builds the main menu as a list of ConfigurationPageEntry items, producing one list for each
 * feature list that the FeatureRepository emits. Entries keep a fixed order: contacts, SMS, call
 * log, app list, settings, help, privacy and about. Optional entries are Maybe sources that
 * complete empty when their condition fails, so concat drops them without leaving gaps. Each entry
 * pairs a localized title with a click action. That action either navigates to a screen through
 * the ScreenNavigator or opens the help or privacy view.
 */
package com.gallavio.client.controller;

import android.view.View;

import com.gallavio.client.customization.Customization;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.features.model.Feature;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import app.display.ScreenNavigator;
import app.feature.FeatureRepository;
import app.localization.MessageResolver;

import alert.AlertViewController;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MainMenuFactory {
    /**
     * Source of the feature lists; each emission rebuilds the whole menu.
     */
    private final FeatureRepository featureSource;
    private final ScreenNavigator screenNavigator;
    /**
     * Shows the privacy page when the privacy entry is clicked.
     */
    private final AlertViewController privacyHandler;

    public MainMenuFactory(AlertViewController privacyHandler, FeatureRepository featureSource) {
        this.privacyHandler = privacyHandler;
        // Taken from the Controller once at construction and used by the click action of every
        // screen entry.
        this.screenNavigator = Controller.getInstance().getConnectionProvider();
        this.featureSource = featureSource;
    }

    /**
     * Emits only when the result of hasPrivacyPolicy passes RxUtils.isTrue; otherwise the Maybe
     * completes empty and no privacy entry is added.
     */
    private Maybe<Boolean> privacyAllowed() {
        return Maybe.fromCallable(MainMenuFactory::hasPrivacyPolicy)
                .filter(RxUtils.isTrue);
    }

    /**
     * The show flag is ignored here and in the other entry builders; it only lets the method serve
     * as the map step of a Maybe<Boolean>.
     */
    private ConfigurationPageEntry appListEntry(Boolean show) throws Throwable {
        return createScreenEntry(
                ConfigurationPageEntry.Icon.app_list,
                "menu_applist",
                Controller.ScreenID.APP_LIST_BACKUP_SCREEN
        );
    }

    private ConfigurationPageEntry callLogEntry(Boolean show) throws Throwable {
        return createScreenEntry(
                ConfigurationPageEntry.Icon.call_log,
                "menu_calllog",
                Controller.ScreenID.CALL_LOG_BACKUP_SCREEN
        );
    }

    private ObservableSource<List<ConfigurationPageEntry>> buildMenuEntries(List<Feature> features) throws Throwable {
        // Only the first feature named as UserFeature.PHONEBACKUP counts; when none matches, the
        // value is null, which filterActiveFeature treats as inactive, hiding the SMS, call log
        // and app list entries.
        var phoneBackupFeature = features.stream()
                .filter(f -> f.getName().equals(UserFeature.PHONEBACKUP.getFeatureName()))
                .findFirst()
                .orElse(null);
        // Single and Maybe sources become Observables so concat can join them in this order; an
        // empty Maybe adds nothing, so with the phone backup entries shown but no help URL and no
        // privacy policy, the list holds six entries.
        List<Observable<ConfigurationPageEntry>> sources = new ArrayList<>();
        sources.add(contactsEntry().toObservable());
        sources.add(smsEntries(phoneBackupFeature).toObservable());
        sources.add(callLogEntries(phoneBackupFeature).toObservable());
        sources.add(appListEntries(phoneBackupFeature).toObservable());
        sources.add(settingsEntry().toObservable());
        sources.add(helpEntries().toObservable());
        sources.add(privacyEntries().toObservable());
        sources.add(aboutEntry().toObservable());
        // toList waits until every source has finished and then emits one list, which the flatMap
        // in getMenuEntries forwards.
        return Observable.concat(sources).toList().toObservable();
    }

    private static Boolean hasHelpUrl() throws Exception {
        return StringUtil.isNotBlank(Controller.getInstance().getCustomization().getHelpWebViewUrl());
    }

    private void openHelp(View itemView) {
        openHelpScreen();
    }

    private ConfigurationPageEntry helpEntry(Boolean hasHelp) throws Throwable {
        return createEntry(
                ConfigurationPageEntry.Icon.help,
                "menu_help",
                this::openHelp);
    }

    private void openPrivacy(View itemView) {
        showPrivacyScreen();
    }

    private ConfigurationPageEntry privacyEntry(Boolean hasPrivacyPolicy) throws Throwable {
        return createEntry(
                ConfigurationPageEntry.Icon.privacy,
                "menu_privacy",
                this::openPrivacy);
    }

    private ConfigurationPageEntry smsEntry(Boolean show) throws Throwable {
        return createScreenEntry(
                ConfigurationPageEntry.Icon.sms,
                "menu_sms",
                Controller.ScreenID.SMS_BACKUP_SCREEN
        );
    }

    /**
     * Returns null instead of FALSE because Maybe.fromCallable completes empty on a null result,
     * and that empty completion is what removes a gated entry; FALSE would still emit a value.
     */
    private static Boolean filterActiveFeature(Feature feature) throws Exception {
        // if we found a Feature and the status is ACTIVE we return true
        return (feature != null && feature.getStatus() == Feature.Status.ACTIVE) ? Boolean.TRUE : null;
    }

    /**
     * The flag argument is ignored, and the decision is left to the overridable isFeatureEnabled.
     */
    private boolean isCustomizationEnabled(Boolean show) throws Throwable {
        return isFeatureEnabled();
    }

    /**
     * True only when the policy is enabled and its URL is not blank; a non-blank URL with the
     * policy disabled still gives FALSE.
     */
    private static Boolean hasPrivacyPolicy() throws Exception {
        var customization = Controller.getInstance().getCustomization();
        var privacyPageUrl = customization.getPrivacyPolicyUrl();
        if (customization.isPrivacyPolicyEnabled()) {
            return !StringUtil.isBlank(privacyPageUrl);
        } else {
            return Boolean.FALSE;
        }
    }

    private void navigateTo(Controller.ScreenID targetScreenID, View itemView) {
        this.screenNavigator.goToScreen(targetScreenID);
    }

    /**
     * The help URL is checked again at click time, and if it is blank then, no screen opens.
     */
    private void openHelpScreen() {
        Customization customization = Controller.getInstance().getCustomization();
        MessageResolver storage = Controller.getInstance().getStorage();
        ScreenNavigator screenNavigator = Controller.getInstance().getConnectionProvider();
        if (StringUtil.isNotBlank(customization.getHelpWebViewUrl())) {
            // The web view screen receives its URL, callback and localized title as string
            // parameters.
            Hashtable<String, String> params = new Hashtable<>();
            params.put("PARAM_URL", customization.getHelpWebViewUrl());
            params.put("PARAM_CALLBACK", customization.getHelpWebViewCallback());
            params.put("PARAM_TITLE", storage.getString("helpscreen_title"));
            screenNavigator.openWithParams(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
        }
    }

    private void showPrivacyScreen() {
        String policy = Controller.getInstance().getCustomization().getPrivacyPolicyUrl();
        String string = Controller.getInstance().getStorage().getString("privacy_page_title");
        privacyHandler.showPrivacyScreen(string, policy);
    }

    /**
     * The title is localized when the entry is built, not when it is shown.
     */
    private ConfigurationPageEntry createEntry(
            ConfigurationPageEntry.Icon icon,
            String key,
            View.OnClickListener onClickListener) {
        return new ConfigurationPageEntry(icon, localize(key), onClickListener);
    }

    private ConfigurationPageEntry createScreenEntry(ConfigurationPageEntry.Icon icon, String key, Controller.ScreenID targetScreenID) {
        // The clicked view is passed along, but navigateTo uses only the target screen id.
        return createEntry(icon, key, it -> navigateTo(targetScreenID, it));
    }

    private Maybe<ConfigurationPageEntry> aboutEntry() {
        return Maybe.just(
                createScreenEntry(
                        ConfigurationPageEntry.Icon.about,
                        "menu_about",
                        Controller.ScreenID.ABOUT_SCREEN_ID
                ));
    }

    private Maybe<ConfigurationPageEntry> appListEntries(Feature phoneBackupFeature) {
        return featureGated(phoneBackupFeature)
                .map(this::appListEntry);
    }

    private Maybe<ConfigurationPageEntry> callLogEntries(Feature phoneBackupFeature) {
        return featureGated(phoneBackupFeature)
                .map(this::callLogEntry);
    }

    /**
     * Contacts is a Single, so it is the first entry in every menu list.
     */
    private Single<ConfigurationPageEntry> contactsEntry() {
        var contactsEntry = createScreenEntry(
                ConfigurationPageEntry.Icon.contacts,
                "type__contacts",
                Controller.ScreenID.CONTACTS_SCREEN_ID);
        return Single.just(contactsEntry);
    }

    /**
     * Help is added only when the customization has a non-blank help URL at build time.
     */
    private Maybe<ConfigurationPageEntry> helpEntries() {
        return Maybe.fromCallable(MainMenuFactory::hasHelpUrl)
                .filter(RxUtils.isTrue)
                .map(this::helpEntry);
    }

    private Maybe<ConfigurationPageEntry> privacyEntries() {
        return privacyAllowed()
                .map(this::privacyEntry);
    }

    private Maybe<ConfigurationPageEntry> settingsEntry() {
        return Maybe.just(
                createScreenEntry(
                        ConfigurationPageEntry.Icon.settings,
                        "menu_settings",
                        Controller.ScreenID.SETTINGS_SCREEN_ID));
    }

    private Maybe<ConfigurationPageEntry> smsEntries(Feature phoneBackupFeature) {
        return featureGated(phoneBackupFeature)
                .map(this::smsEntry);
    }

    private String localize(String key) {
        return Controller.getInstance().getStorage().getString(key);
    }

    private Maybe<Boolean> activeFeatureFlag(Feature phoneBackupFeature) {
        return Maybe.fromCallable(() -> filterActiveFeature(phoneBackupFeature));
    }

    /**
     * Phone backup entries need both an active feature and a true isFeatureEnabled; if either
     * check fails, the Maybe completes empty.
     */
    private Maybe<Boolean> featureGated(Feature phoneBackupFeature) {
        return activeFeatureFlag(phoneBackupFeature)
                .filter(this::isCustomizationEnabled);
    }

    /**
     * Every feature list from the repository becomes one complete menu list.
     */
    public Observable<List<ConfigurationPageEntry>> getMenuEntries() {
        return featureSource.getFeatures()
                .flatMap(this::buildMenuEntries);
    }

    /**
     * Reads the SMS backup customization, and featureGated applies this one flag to the SMS, call
     * log and app list entries alike.
     */
    protected boolean isFeatureEnabled() {
        return Controller.getInstance().getCustomization().isSmsBackupEnabled();
    }
}
