/*
 * Gathers the values a client build can change behind one interface: service and legal URLs,
 * feature flags, OAuth2 settings, analytics and cast keys, size and battery thresholds, schedule
 * periods and icons. The interface holds no state and has no default methods, so every value comes
 * from the implementation. Callers only read; nothing here is a setter, so no call order is
 * required. A few methods take an argument (an extension, a feature, an icon size or a counter),
 * so their answers can differ from call to call.
 */
package com.gallavio.client.customization;

import androidx.annotation.NonNull;

import app.display.ObjectWrapper;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;

import java.util.Map;

import sync.source.ReservePolicy;

public interface Customization {

    /**
     * Selects which screen hosts the OAuth login, as returned by getOAuthLoginScreenType.
     */
    enum OAuthLoginScreenType {
        WEBVIEW,
        MOBILECONNECT
    }

    /**
     * Apart from getTrackUserOnShareTheAppTosUrl, no String getter here carries a nullability
     * annotation, so callers cannot assume a non-null result from this one or the others.
     */
    String getCopyright();
    String getVersion();
    /**
     * The status is an int, not a boolean, so its meaning is an encoding the implementation
     * defines; the same holds for getRoamingSaverStatusDefault, getSyncModeDefault,
     * getDefaultAuthType, getRoamingSupport and getSmsValidationMode.
     */
    int getBandwidthSaverStatus();
    String getMobileConnectLoginUrl();
    String getPrivacyPageUrl();
    /**
     * The unit comes only from the name; the interface itself does not check it, and
     * getPuzzleNotificationExpectedHour is likewise a plain long.
     */
    long getPuzzleNotificationPeriodInDays();
    boolean isSendLogEnabled();
    /**
     * Takes the raw extension string; case and whether a leading dot is expected are left to the
     * implementation, as they are for isSupported and getIconForExtension.
     */
    boolean isMusicExtension(String ext);
    boolean isTvPanelEnabled();
    boolean isReportingSubscriberId();
    String getInfoUpgradeUrl();
    String getChangePasswordUrl();
    boolean isMobileSignupEnabled();
    String getDefaultCredInfo();
    boolean isExternalUpgradeWithSsoIntegration();
    boolean useCustomTitleFont();
    boolean isEmailRequestScreenEnabled();
    String getOAuth2Scope();
    String getHelpWebViewCallback();
    String getMobileConnectRedirectUrl();
    long getJalriNixPeriodInDays();
    String getDefaultUsername();
    String getExternalUpgradeWithSsoIntegrationParameterName();
    /**
     * The default is given as a NotificationTriggerFactory.Type constant rather than as a flag or
     * a string.
     */
    NotificationTriggerFactory.Type getDefaultJalriNix();
    int getAutoImportPeriod();
    String getOAuth2LoggedOutUrl();
    String getAdjustAppToken();
    String getTvPanelUrl();
    /**
     * Minutes by name only, returned as an int.
     */
    int getZalleRiaInitialDelayMinutes();
    String getAppsFlyerSdkKey();
    /**
     * Maps any long counter to an int colour; the interface sets no range for the counter, so
     * implementations have to accept every long value.
     */
    int getTrackIconColor(long counter);
    boolean isZalleRiaEnabled();
    String getRemoteJalriNixUrl();
    boolean isReportingPhoneNumber();
    String getMarketingPackagesUrl();
    /**
     * This is the one flag keyed by an argument: the answer depends on which ServerCaps.Feature is
     * asked for, while the other flags have one method each.
     */
    boolean isFeatureEnabled(ServerCaps.Feature feature);
    boolean isExpandPhoneAlertEnabled();
    String getExternalUpgradeUrl();
    /**
     * The icon for the requested size comes back wrapped in ObjectWrapper, which leaves the
     * concrete image type to the implementation; getPrimaryIcon works the same way.
     */
    ObjectWrapper getSecondaryIcon(int iconSize);
    boolean isSmsBackupEnabled();
    String getSyncUrl();
    /**
     * The element order of the array is the order the name assigns to the refreshables in the UI.
     */
    String[] getRefreshablesUiOrder();
    /**
     * Returned as a long, as the other size limits are; of the size getters, only the ones ending
     * in InMb state a unit.
     */
    long getMaxFileSizeForLocalItems();
    String getTermsAndConditionsUrl();
    boolean useCustomFont();
    int getFaceDetectionMinimalFaceNumber();
    boolean isImportAllOnFirstScan();
    String getCredentialsRecoveryUrl();
    String getDefaultPassword();
    String getSignupBrowserUrlForOAuth();
    boolean isOAuth2AuthenticationInBody();
    boolean isMonitorEnabled();
    int getBatteryLevelThreshold();
    boolean isRootDetectionEnabled();
    boolean isExternalUpgradeButtonForcedToShown();
    boolean isChangeItemEnabled();
    boolean isExternalUpgradeEnabled();
    String getOAuth2AuthTokenUri();
    int getScheduledSyncPeriod();
    boolean showInactiveSubscriptions();
    boolean isOAuth2NonceValidationEnabled();
    boolean isPremiumFeatureHooksEnabled();
    String getSwrveApiKey();
    boolean isInfoUpgradeEnabled();
    boolean isSubscriptionsButtonInAccountScreenEnabled();
    String getOAuth2RevokeTokenUrl();
    /**
     * A long threshold with no unit in its name, unlike getBackupModeCardThresholdInMb and
     * getFreeUpSpaceCriticalThresholdInMb.
     */
    long getExpandPhoneAlertThreshold();
    boolean isEnabled();
    int getDefaultAuthType();
    ObjectWrapper getPrimaryIcon(int iconSize);
    boolean useWbxml();
    String getOAuth2AccessTokenUri();
    String getShareAppUrl();
    int getScheduledBackupPeriod();
    String getExternalUpgradeWithSsoIntegrationCallback();
    String getOAuth2RedirectUri();
    boolean isPhotoScannerAvailable();
    String getDefaultActiveDeviceId();
    boolean isCredentialsRecoveryFromUrl();
    String getOAuth2ExtraParameters();
    String getPortalUrl();
    /**
     * Returns an int for a file extension; what an unknown extension yields is left to the
     * implementation.
     */
    int getIconForExtension(String fileExtension);
    String getHelpWebViewUrl();
    boolean isMyConnectionsCheckboxDefault();
    boolean isConfigurationScreenPrivacyEnabled();
    boolean isChangePasswordFromUrl();
    String getTvPanelEnabledUserPropertyName();
    boolean isAutomaticImportItemsIntoDigitalLife();
    int getRoamingSaverStatusDefault();
    String getPrivacyPolicyUrl();
    int getSyncModeDefault();
    /**
     * It takes no argument, so any clock it reads is the implementation's own, and two calls can
     * give different answers.
     */
    boolean isDayTime();
    String getUserDisabledErrorMessageUrl();
    String getSwrveAppId();
    String getCustomerExternalServiceUrl();
    String getChromecastCastApiId();
    long getPuzzleNotificationExpectedHour();
    /**
     * The policy comes back as a ReservePolicy from the sync.source package rather than as a
     * number.
     */
    ReservePolicy getLocalStorageReservePolicy();
    boolean isFaceDetectionInPicturePreviewEnabled();
    boolean isLogSectionEnabled();
    int getBackupModeCardThresholdInMb();
    long getFreeUpSpaceCriticalThresholdInMb();
    String getDefaultPhoneNumber();
    @NonNull String getTrackUserOnShareTheAppTosUrl();
    boolean isFamilyCreateSideMenuAlertCheckboxDefault();
    long getBandwidthSaverLargeItemsMaxFileSize();
    String getSwrveStack();
    String getOAuth2ClientId();
    int getMaxSelectableItemsCount();
    /**
     * The map is keyed and valued by String; the interface says nothing about what an empty map
     * means.
     */
    Map<String, String> getOAuth2SignatureValidationMap();
    MainScreenController.WidgetId getDefaultWidgetId();
    String getOAuth2ClientSecret();
    boolean isCollageFeatureEnabled();
    boolean isCountryCodeSelectionVisible();
    /**
     * Returns one of the two OAuthLoginScreenType constants declared above.
     */
    OAuthLoginScreenType getOAuthLoginScreenType();
    boolean isMediaSyncEnabled();
    /**
     * The list type is fully qualified because only Map is imported from java.util.
     */
    java.util.List<String> getAutoUploadFolders();
    long getBandwidthSaverMinSize();
    int getRoamingSupport();
    int getSmsValidationMode();
    long getSpaceSaverThreshold();
    boolean isAllPlansVisible();
    boolean isGracePeriodEnabled();
    boolean isOAuth2Enabled();
    boolean isOnboardingEnabled();
    boolean isPlanUpgradeEnabled();
    boolean isPrivacyPolicyEnabled();
    boolean isPrivateCloud();
    boolean isQuotaCheckEnabled();
    boolean isSkipEnabled();
    boolean isSubscriptionPurchaseEnabled();
    boolean isTroubleshootingNotificationEnabled();
    boolean isUpgradeEnforced();
    boolean isUpgradeVisible();
    boolean isBottomNavFontEnabled();
    String getSubscriptionUrl();
    String getResetUrl();
    String getHomeUrl();
    boolean isCustomizationEnabled();
    /**
     * A general support check by extension, separate from isMusicExtension.
     */
    boolean isSupported(String extension);
    String getMsisdnRequestUrl();
    boolean isMsisdnRequestEnabled();
    boolean isCreatePuzzleEnabled();
    boolean isCreatePuzzleFromSideMenu();
    boolean isPuzzleBitmapSavingEnabled();
    boolean isEditProfileEnabled();
    boolean isSignupPhoneAutofillEnabled();
    boolean isSingleCountryEnabled();
    boolean isSubscriptionsFeatureEnabled();
    boolean useOnboardingFeatureOriented();
}
