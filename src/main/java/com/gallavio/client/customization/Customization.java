package com.gallavio.client.customization;

import androidx.annotation.NonNull;

import app.display.ObjectWrapper;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;

import java.util.Map;

import sync.source.ReservePolicy;

/**
 * Read-only set of values that shape a client build. Every member is a getter or a query, and none
 * of them changes state.
 */
public interface Customization {

    String getLanguage();
    String getBrandName();

    /**
     * Selects which screen hosts the OAuth login, as returned by getOAuthScreenType.
     */
    enum OAuthLoginScreenType {
        WEBVIEW,
        MOBILECONNECT
    }

    boolean isFirstRun();

    boolean hasCustomization(String key);

    boolean isLoginEnabled();
    boolean isSignupEnabled();
    boolean isMediaEnabled();
    boolean isPhotoEnabled();
    boolean isVideoEnabled();
    String getServerUrl();
    String getBuildType();
    boolean isShareEnabled();
    boolean isPrivacyEnabled();
    String getHost();
    boolean isGuestAllowed();
    String getAuthority();
    String getFallbackText();
    boolean isRedesignUiEnabled();

    boolean isDownloadEnabled();

    String getFlavor();
    boolean isCustomSyncUrlAllowed();

    boolean isEncryptionEnabled();

    boolean isBetaBuild();

    boolean isCameraEnabled();
    boolean isPaymentEnabled();

    OAuthLoginScreenType getOAuthScreenType();
    boolean isUploadEnabled();
    boolean isGalleryEnabled();
    boolean supportsFeature(ServerCaps.Feature feature);
    long getMaxUploadSize();

    String getStoreUrl();
    long getMaxFileSize();

    String getAccountUrl();

    String getProductName();

    String getPlanName();
    String getCompanyName();
    String getLicense();
    String getCopyright();
    String getLogoName();

    boolean isLogLevelAllowed();

    String getTermsUrl();
    String getPrivacyUrl();
    String getSsoUrl();
    int getTimeoutSeconds();
    String getSignature();
    long getTimestamp();
    String getOauthClientId();
    long getExpiry();
    String getRedirectUrl();
    String getSecret();
    int getStartPage();
    String getVersion();
    String getFooter();
    String getIdentifier();
    String getPackageId();
    boolean isDarkTheme();
    String getAccountType();
    String getCustomerName();
    int getVersionCode();
    boolean isConfigured();
    String getRegion();
    int getMaxRetries();
    boolean isOfflineEnabled();

    boolean isSyncEnabled();
    String getPartnerId();
    String getProviderName();
    String getThemeName();
    String getCountry();
    int getMaxConcurrentUploads();
    /**
     * Takes the number of retries done so far as a long and returns an int delay.
     */
    int getRetryDelay(long retryCount);
    int getCacheTimeout();
    int getMaxItems();
    long getSessionTimeout();
    long getLastSyncTime();
    String getDeviceModel();
    boolean isNotificationsEnabled();
    boolean isAdsEnabled();
    String getBannerText();
    int getCount();
    String getContactEmail();
    String getSupportEmail();
    String getHelpUrl();
    boolean isLoggingEnabled();
    boolean isCrashReportEnabled();
    boolean isAnalyticsEnabled();
    boolean isPromoEnabled();
    boolean isCollectionEnabled();
    /**
     * Marked deprecated, so new callers should not depend on it. It stays in the interface so
     * existing implementations keep compiling.
     */
    @Deprecated
    boolean isLegacyMode();
    boolean isWidgetEnabled();
    boolean isExportEnabled();
    int getColumnCount();

    /**
     * The option map and getIntOption both read options by string key.
     */
    Map<String, String> getOptions();
    String[] getSupportedLocales();

    String getDescription();
    ReservePolicy getReservePolicy();
    long getQuotaBytes();
    boolean hasSubscription();

    String getUserAgent();

    String getAppPackage();
    String getAppTitle();

    /**
     * Both wrapper getters take an int index. Which of them a caller uses depends on the
     * implementation.
     */
    ObjectWrapper getWrapper(int i);

    ObjectWrapper getWrapperAt(int i);

    MainScreenController.WidgetId getDefaultWidget();
    NotificationTriggerFactory.Type getNotificationTriggerType();
    int getBandwidthLimit();
    int getSyncInterval();
    int getBandwidthSaverStatus();
    String getThemeColor();
    String getIconUrl();
    boolean isTrialActive();

    boolean isPremium();

    /**
     * Implementations must return a non-null name, even when no custom name is configured, because
     * callers may use it without a null check.
     */
    @NonNull
    String getCustomName();

    boolean isAutoSyncEnabled();

    int getIntOption(String key);

    boolean isDebugBuild();
}
