/*
 * Supplies app-wide configuration to the client by reading booleans, integers, strings and string
 * arrays from the Android resources of the application context, mostly one resource per interface
 * method. Nearly every getter reads its resource again on each call. The only state built up front
 * is the set of icon lookup tables, filled in the constructor just before the enabled feature list
 * is checked, so a bad configuration fails when the object is created. A few shared helpers carry
 * the logic: relative URLs are expanded against the configured server scheme, host and port.
 * Feature checks combine an enabled list, chosen by product version, with an optional disabled
 * list. OAuth2 client credentials are decrypted from stored Base64 fields.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;

import androidx.annotation.NonNull;

import changes.ChangeItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.customization.Customization;
import com.gallavio.security.AesCipher;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.collage.PhotoScanner;
import app.display.ObjectWrapper;

import config.keys.KeyConstants;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sync.source.PercentReserve;
import sync.source.ReservePolicy;

/**
 * Implements Customization almost entirely from resources. Changing a value usually means changing
 * the resource rather than this class. The exceptions are the constant version and enabled flag,
 * the icon tables, and a few getters that apply parsing or fallbacks.
 */
public class AndroidCustomization implements Customization {

    private static final String TAG_LOG = "AndroidCustomization";

    private final Context appContext;
    /**
     * Icon wrappers keyed by pixel size. Only 2048, 512 and 256 are put, so getPrimaryIcon with
     * any other size, such as 1024, returns null.
     */
    private final Hashtable<Integer, ObjectWrapper> primaryIcons = new Hashtable<Integer, ObjectWrapper>(); 
    /**
     * Holds the second icon set under the same three sizes as primaryIcons. Lookups for any other
     * size also return null.
     */
    private final Hashtable<Integer, ObjectWrapper> secondaryIcons = new Hashtable<Integer, ObjectWrapper>(); 
    /**
     * Maps each extension group array to its drawable. String[] keys hash and compare by identity,
     * so get only works with the exact array instance. That is why getIconForExtension iterates
     * keySet and looks up with the key it found.
     */
    private final Map<String[], Integer> extensionIcons = new Hashtable<String[], Integer>();

    public AndroidCustomization(Context context) {
        // Keeping the application context rather than the context passed in stops this long-lived
        // object from holding on to a shorter-lived one such as an Activity.
        this.appContext = context.getApplicationContext();
        // Icons are filled first. Validation then runs and may throw a RuntimeException out of the
        // constructor, so a build with a broken feature configuration cannot obtain an instance at
        // all.
        initIconSources();
        validateEnabledFeatures();
    }

    private String[] getDisabledFeatures() {
        // getIdentifier returns 0 when the package has no array named disabled_features. That
        // makes the disabled list optional, and it defaults to empty.
        int identifier = appContext.getResources().getIdentifier("disabled_features", "array", appContext.getPackageName());
        if (identifier > 0) {
            return appContext.getResources().getStringArray(identifier);
        } else {
            return new String[]{};
        }
    }

    private String[] getEnabledFeatures() {
        String productVersion = appContext.getResources().getString(R.string.product_version);
        // A blank product_version is reported as NotFoundException, so validateEnabledFeatures
        // treats it the same as a missing array.
        if(StringUtil.isBlank(productVersion)) {
            throw new Resources.NotFoundException("product_version parameter is mandatory but it is empty");
        }
        // The array name is built from the version. For example, product_version basic looks up
        // the array enabled_features__basic.
        String enabledFeaturesKey = "enabled_features" + "__" + productVersion;
        int identifier = appContext.getResources().getIdentifier(
                enabledFeaturesKey, "array", appContext.getPackageName());
        // No existence check here. If the array is absent the identifier is 0 and getStringArray
        // throws Resources.NotFoundException, which validateEnabledFeatures rewraps and
        // isFeatureEnabled turns into false.
        return appContext.getResources().getStringArray(identifier);
    }

    private Resources getResources() {
        return appContext.getResources();
    }

    /**
     * Registers the three icon sizes and the eleven extension groups. Several groups share a
     * drawable: image and video both use the picture icon, and document and text both use the
     * document icon.
     */
    private void initIconSources() {
        Logger.info(TAG_LOG, () -> getSourcesInitMessage());
        Integer iconSize = 2048;
        Logger.debugWith(TAG_LOG, () -> sourceInitLog2048(2048));        
        primaryIcons.put(iconSize, new ObjectWrapper(R.drawable.icon));
        secondaryIcons.put(iconSize, new ObjectWrapper(R.drawable.second_icon));

        iconSize = 512;
        Logger.debugWith(TAG_LOG, () -> sourceInitLog512(512));
        primaryIcons.put(iconSize, new ObjectWrapper(R.drawable.icon512));
        secondaryIcons.put(iconSize, new ObjectWrapper(R.drawable.second_icon512));

        // Each array returned here becomes a key, and getIconForExtension scans these instances
        // rather than rereading the resources.
        extensionIcons.put(getStringArrayResource(R.array.extensions_archive), R.drawable.ic_type_zip);
        extensionIcons.put(getStringArrayResource(R.array.extensions_document), R.drawable.ic_type_document);
        extensionIcons.put(getStringArrayResource(R.array.extensions_pdf), R.drawable.ic_type_pdf);
        extensionIcons.put(getStringArrayResource(R.array.extensions_image), R.drawable.ic_type_picutre);
        extensionIcons.put(getStringArrayResource(R.array.extensions_music), R.drawable.ic_type_music);
        extensionIcons.put(getStringArrayResource(R.array.extensions_presentation), R.drawable.ic_type_presentation);
        extensionIcons.put(getStringArrayResource(R.array.extensions_spreadsheet), R.drawable.ic_type_spreadsheet);
        extensionIcons.put(getStringArrayResource(R.array.extensions_text), R.drawable.ic_type_document);
        extensionIcons.put(getStringArrayResource(R.array.extensions_video), R.drawable.ic_type_picutre);
        extensionIcons.put(getStringArrayResource(R.array.extensions_webpage), R.drawable.ic_type_html);
        extensionIcons.put(getStringArrayResource(R.array.extensions_snapshot_backup), R.drawable.ic_type_smartphone_backup);

        iconSize = 256;
        Logger.debugWith(TAG_LOG, () -> sourceInitLog256(256));
        primaryIcons.put(iconSize, new ObjectWrapper(R.drawable.icon256));
        secondaryIcons.put(iconSize, new ObjectWrapper(R.drawable.second_icon256));
    }
    
    /**
     * True only when the device declares the telephony system feature. isSmsBackupEnabled relies
     * on it to turn SMS backup off on devices without a phone radio.
     */
    private boolean hasTelephony() {
        return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private String getDefaultWidgetErrorMessage() {
        // The raw resource value is included so the log shows which string could not be turned
        // into a widget id.
        return "Failed to compute widget id from: " + getStringResource(R.string.home_default_widget_id);
    }

    private static String getOauthFallbackMessage() {
        return "unable to find suggested oauth login type, "
                + "returning webview";
    }

    private static String getSourcesInitMessage() {
        return "Initializing sources info";
    }

    private static String sourceInitLog2048(int iconSize) {
        return "Initializing source: " + iconSize;
    }

    private static String sourceInitLog512(int iconSize) {
        return "Initializing source: " + iconSize;
    }

    private static String sourceInitLog256(int iconSize) {
        return "Initializing source: " + iconSize;
    }

    private static String featureBrandingUnknownMessage(ServerCaps.Feature feature) {
        return "Cannot understand if this feature is enabled branding side. Return false: " +
                feature;
    }

    private boolean getBooleanResource(int resId) {
        return getResources().getBoolean(resId);
    }

    private int getIntegerResource(int resId) {
        return getResources().getInteger(resId);
    }

    /**
     * Fails fast at construction. A missing or blank configuration becomes a RuntimeException with
     * a hint about where to look.
     */
    private void validateEnabledFeatures() {
        String[] enabledFeatures = null;
        try {
            enabledFeatures = getEnabledFeatures();
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException("enabled_features or product_version parameters are not defined: please check the branding configuration");
        }
        for (String feature : enabledFeatures) {
            try {
                // Every entry must equal a ServerCaps.Feature constant name exactly, since valueOf
                // is case-sensitive. A name with different capitalisation is rejected here just
                // like an unknown name.
                ServerCaps.Feature.valueOf(feature);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Feature " + feature + " does not exist but it is present inside 'enabled_features' parameter");
            }
        }
    }

    private String buildUrl(String scheme, String host, String port,
            String path) {
        return scheme + "://" + host + (port.equals("80") ? "" : ":" + port)
                + path;
    }

    private String resolveUrl(String uri) {
        if (StringUtil.isBlank(uri)) {
            return null;
        }
        return uri.startsWith("http://") || uri.startsWith("https://") ? uri : buildUrl(
                getStringResource(R.string.app_server_scheme),
                getStringResource(R.string.app_server_host),
                getStringResource(R.string.app_server_port), uri);
    }

    @Override
    public String getMobileConnectLoginUrl() {
        return resolveUrl(getStringResource(R.string.mobile_connect_login_url));
    }

    @Override
    public String getPrivacyPageUrl() {
        return resolveUrl(getStringResource(R.string.privacy_page_url));
    }

    @Override
    public long getPuzzleNotificationPeriodInDays() {
        return getIntegerResource(R.integer.puzzle_notification_period_in_days);
    }

    @Override
    public boolean isSendLogEnabled() {
        return getBooleanResource(R.bool.send_log_enabled);
    }

    @Override
    public boolean isMusicExtension(String ext) {
        // Match is case-insensitive and the array is reread on every call. A null extension gives
        // false, since equalsIgnoreCase(null) is false.
        boolean found = false;

        String[] extensions = getStringArrayResource(R.array.extensions_music);

        for (String extension : extensions) {
            if (extension.equalsIgnoreCase(ext)) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public boolean isTvPanelEnabled() {
        return getBooleanResource(R.bool.tv_panel_enabled);
    }

    public String getSqliteDbName() {
        return getStringResource(R.string.sqlite_db_name);
    }
    
    @Override
    public boolean isReportingSubscriberId() {
        return getBooleanResource(R.bool.reporting_subscriber_id);
    }

    @Override
    public String getInfoUpgradeUrl() {
        return getStringResource(R.string.info_upgrade_url);
    }

    @Override
    public String getChangePasswordUrl() {
        return resolveUrl(getStringResource(R.string.change_password_url));
    }

    @Override
    public boolean isMobileSignupEnabled() {
        return getBooleanResource(R.bool.mobile_signup_enabled);
    }

    public String[] getNativeAddressBook() {
        return getResources().getStringArray(R.array.nativeaddressbook);
    }

    /**
     * Contacts may be synced into a native address book when the customization names its
     * providers.
     */
    public boolean isSyncComplete() {
        return getNativeAddressBook().length > 0;
    }

    @Override
    public String getDefaultCredInfo() {
        return getStringResource(R.string.app_default_credinfo);
    }

    @Override
    public boolean isExternalUpgradeWithSsoIntegration() {
        return getBooleanResource(R.bool.external_upgrade_with_sso_integration);
    }

    public String getUserAgentPrefix() {
        return getStringResource(R.string.app_user_agent_prefix);
    }

    @Override
    public boolean useCustomTitleFont() {
        return getBooleanResource(R.bool.use_custom_title_font);
    }

    @Override
    public boolean isEmailRequestScreenEnabled() {
        return getBooleanResource(R.bool.email_request_screen_enabled);
    }

    @Override
    public String getOAuth2Scope() {
        return getStringResource(R.string.oauth2_scope);
    }

    @Override
    public String getHelpWebViewCallback() {
        return getStringResource(R.string.help_web_view_callback);
    }

    public boolean supportsContactsDisplayName() {
        return getBooleanResource(R.bool.contacts_sync_supports_display_name);
    }

    @Override
    public String getMobileConnectRedirectUrl() {
        return resolveUrl(getStringResource(R.string.mobile_connect_redirect_url));
    }

    @Override
    public long getJalriNixPeriodInDays() {
        return getIntegerResource(R.integer.feature_hint_period_in_days);
    }

    @Override
    public String getDefaultUsername() {
        return getStringResource(R.string.app_default_username);
    }

    @Override
    public String getExternalUpgradeWithSsoIntegrationParameterName() {
        return getStringResource(R.string.external_upgrade_with_sso_integration_parameter_name);
    }

    public boolean isSwrveAppIdSet() {
        // Checks only that the app id string is not blank. It does not consult isSwrveEnabled, so
        // callers needing both must check both.
        return StringUtil.isNotBlank(getSwrveAppId());
    }

    public boolean isSwrveEnabled() {
        return getBooleanResource(R.bool.monitor_swrve_enabled);
    }

    @Override
    public NotificationTriggerFactory.Type getDefaultJalriNix() {
        return NotificationTriggerFactory.fromKey(getStringResource(R.string.default_feature_hint));
    }

    @Override
    public int getAutoImportPeriod() {
        return getIntegerResource(R.integer.auto_import_period);
    }

    @Override
    public String getOAuth2LoggedOutUrl() {
        return getStringResource(R.string.oauth2_logged_out_url);
    }

    @Override
    public String getAdjustAppToken() {
        return getStringResource(R.string.adjust_app_token);
    }

    @Override
    public String getTvPanelUrl() {
        return getStringResource(R.string.tv_panel_url);
    }

    @Override
    public int getZalleRiaInitialDelayMinutes() {
        return getIntegerResource(R.integer.email_invitation_initial_delay_minutes);
    }

    @Override
    public String getAppsFlyerSdkKey() {
        return getStringResource(R.string.appsflyer_sdk_key);
    }

    @Override
    public int getTrackIconColor(long counter) {
        // TypedArray must be recycled after use. The finally block ensures that happens on both
        // return paths and when getColor throws.
        TypedArray array = getResources().obtainTypedArray(R.array.track_icon_colors_rgb);
        try {
            if (counter < 0) {
                // Negative counters always get the first color. An entry that is not a color
                // yields the default 0.
                return array.getColor(0, 0);
            }
            // Non-negative counters wrap around the palette. With 5 colors, counter 7 gives index
            // 7 % 5 = 2 and counter 5 gives index 0.
            return array.getColor((int)counter % array.length(), 0);
        } finally {
            array.recycle();
        }
    }

    @Override
    public boolean isZalleRiaEnabled() {
        return getBooleanResource(R.bool.email_invitation_enabled);
    }

    @Override
    public String getRemoteJalriNixUrl() {
        return getStringResource(R.string.remote_feature_hint_url);
    }

    @Override
    public boolean isReportingPhoneNumber() {
        return getBooleanResource(R.bool.reporting_phone_number);
    }

    @Override
    public String getMarketingPackagesUrl() {
        return getStringResource(R.string.marketing_packages_url);
    }

    @Override
    public boolean isFeatureEnabled(ServerCaps.Feature feature) {
        try {
            // Both lists are reread on every call. A missing enabled array or blank
            // product_version throws here and is handled by the catch below.
            String[] enabledFeatures = getEnabledFeatures();
            List<String> disabledFeatures = Arrays.asList(getDisabledFeatures());
            // The disabled list takes priority. A feature named in both arrays is reported as off,
            // which lets one build switch off a feature that the product version enables.
            if (disabledFeatures.contains(feature.toString())) {
                return false;
            }
            List<String> enabled = Arrays.asList(enabledFeatures);
            // Compares the feature's toString with the array entries. A feature absent from the
            // enabled list is off.
            return enabled.contains(feature.toString());
        } catch (Exception e) {
            // Any failure is logged with its cause and reported as disabled instead of propagating
            // to the caller.
            Logger.errorWithCause(TAG_LOG, () -> featureBrandingUnknownMessage(feature), e);
            return false;
        }
    }

    @Override
    public boolean isExpandPhoneAlertEnabled() {
        return getBooleanResource(R.bool.expandphone_alert_enabled);
    }

    @Override
    public String getExternalUpgradeUrl() {
        return resolveUrl(getStringResource(R.string.external_upgrade_url));
    }

    @Override
    public ObjectWrapper getSecondaryIcon(int iconSize) {
        return secondaryIcons.get(iconSize);
    }

    @Override
    public boolean isSmsBackupEnabled() {
        // Both conditions are required. A device without telephony gets false even when
        // enable_sms_backup is true.
        return getBooleanResource(R.bool.enable_sms_backup) && hasTelephony();
    }

    @Override
    public String getSyncUrl() {
        // Unlike resolveUrl, this always builds from the server parts. The sync path resource is
        // appended directly, even if it holds a full URL.
        return buildUrl(getStringResource(R.string.app_server_scheme),
                getStringResource(R.string.app_server_host),
                getStringResource(R.string.app_server_port),
                getStringResource(R.string.app_server_path_sync));
    }

    @Override
    public String[] getRefreshablesUiOrder() {
        return getStringArrayResource(R.array.refreshables_ui_order);
    }

    @Override
    public long getMaxFileSizeForLocalItems() {
        // Depends on Controller.getInstance() already holding system information from the server.
        long sysMaxSizeMb = Controller.getInstance().getSystemInformation().getUploadMaxFileSizeInMb();
        // A positive server limit in megabytes wins and is converted to bytes, so 10 gives 10 ×
        // 1024 × 1024 = 10485760. Zero or a negative value falls back to the resource string. That
        // string must parse as a long, otherwise Long.parseLong throws NumberFormatException.
        return sysMaxSizeMb > 0 ? sysMaxSizeMb * 1024 * 1024
                : Long.parseLong(getStringResource(R.string.max_file_size_for_local_items));
    }

    @NonNull
    public String getStringResource(int resId) {
        return getResources().getString(resId);
    }

    @Override
    public String getTermsAndConditionsUrl() {
        return resolveUrl(getStringResource(R.string.terms_and_conditions_url));
    }

    @Override
    public boolean useCustomFont() {
        return getBooleanResource(R.bool.use_custom_font);
    }

    public String[] getStringArrayResource(int resId) {
        return getResources().getStringArray(resId);
    }

    @Override
    public int getFaceDetectionMinimalFaceNumber() {
        return getIntegerResource(R.integer.face_detection_in_picture_preview_minimal_face_number);
    }

    @Override
    public boolean isImportAllOnFirstScan() {
        return getBooleanResource(R.bool.import_all_on_first_scan);
    }

    @Override
    public String getCredentialsRecoveryUrl() {
        return resolveUrl(getStringResource(R.string.credentials_recovery_url));
    }

    @Override
    public String getDefaultPassword() {
        return getStringResource(R.string.app_default_password);
    }

    @Override
    public String getSignupBrowserUrlForOAuth() {
        return getStringResource(R.string.signup_browser_url_for_oauth);
    }

    @Override
    public boolean isOAuth2AuthenticationInBody() {
        return getBooleanResource(R.bool.oauth2_authentication_in_body);
    }

    @Override
    public boolean isMonitorEnabled() {
        return getBooleanResource(R.bool.monitor_enabled);
    }

    @Override
    public int getBatteryLevelThreshold() {
        return getIntegerResource(R.integer.battery_level_threshold);
    }

    @Override
    public boolean isRootDetectionEnabled() {
        return getBooleanResource(R.bool.root_detection_enabled);
    }

    @Override
    public boolean isExternalUpgradeButtonForcedToShown() {
        return getBooleanResource(R.bool.external_upgrade_button_forced_to_shown);
    }

    @Override
    public boolean isChangeItemEnabled()  {
        // Any exception from ChangeItem.isEnabled is swallowed and read as disabled.
        try {
            return ChangeItem.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isExternalUpgradeEnabled() {
        // True whenever external_upgrade_url is not blank, because resolveUrl returns null only
        // for blank input.
        return getExternalUpgradeUrl() != null;
    }

    @Override
    public String getOAuth2AuthTokenUri() {
        return getStringResource(R.string.oauth2_auth_token_uri);
    }

    @Override
    public int getScheduledSyncPeriod() {
        return getIntegerResource(R.integer.scheduled_sync_period);
    }

    @Override
    public boolean showInactiveSubscriptions() {
        return getResources().getBoolean(R.bool.show_inactive_subscriptions);
    }

    @Override
    public boolean isOAuth2NonceValidationEnabled() {
        return getBooleanResource(R.bool.oauth2_nonce_validation_enabled);
    }

    @Override
    public boolean isPremiumFeatureHooksEnabled() {
        return getBooleanResource(R.bool.premium_feature_hooks_enabled);
    }

    @Override
    public String getSwrveApiKey() {
        return getStringResource(R.string.swrve_api_key);
    }

    @Override
    public boolean isInfoUpgradeEnabled() {
        // info_upgrade_url is not passed through resolveUrl, so any non-blank value, relative or
        // absolute, turns this on.
        return !StringUtil.isBlank(getInfoUpgradeUrl());
    }

    @Override
    public boolean isSubscriptionsButtonInAccountScreenEnabled() {
        return getBooleanResource(R.bool.subscriptions_button_in_account_screen_enabled);
    }

    @Override
    public String getOAuth2RevokeTokenUrl() {
        return getStringResource(R.string.oauth2_revoke_token_url);
    }

    @Override
    public long getExpandPhoneAlertThreshold() {
        return getIntegerResource(R.integer.expandphone_alert_threshold);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getDefaultAuthType() {
        return getIntegerResource(R.integer.auth_type_default);
    }

    @Override
    public ObjectWrapper getPrimaryIcon(int iconSize) {
        return primaryIcons.get(iconSize);
    }

    @Override
    public boolean useWbxml() {
        return getBooleanResource(R.bool.use_wbxml);
    }

    @Override
    public String getOAuth2AccessTokenUri() {
        return getStringResource(R.string.oauth2_access_token_uri);
    }

    @Override
    public String getShareAppUrl() {
        return resolveUrl(getStringResource(R.string.share_app_url));
    }

    @Override
    public int getScheduledBackupPeriod() {
        return getIntegerResource(R.integer.scheduled_backup_period);
    }

    @Override
    public String getExternalUpgradeWithSsoIntegrationCallback() {
        return getStringResource(R.string.external_upgrade_with_sso_integration_callback);
    }

    @Override
    public String getOAuth2RedirectUri() {
        return getStringResource(R.string.oauth2_redirect_uri);
    }

    @Override
    public int getBandwidthSaverStatus() {
        return getIntegerResource(R.integer.bandwidth_saver_status_default_value);
    }

    @Override
    public String getVersion() {
        return "2.0.1";
    }

    @Override
    public boolean isPhotoScannerAvailable() {
        return PhotoScanner.isAvailable();
    }

    @Override
    public String getDefaultActiveDeviceId() {
        return getStringResource(R.string.app_default_active_device_id);
    }

    @Override
    public boolean isCredentialsRecoveryFromUrl() {
        return getBooleanResource(R.bool.credentials_recovery_from_url);
    }

    @Override
    public String getOAuth2ExtraParameters() {
        return getStringResource(R.string.oauth2_extra_parameters);
    }

    @Override
    public String getPortalUrl() {
        return getStringResource(R.string.portal_url);
    }

    @Override
    public int getIconForExtension(String fileExtension) {
        // Scans every extension of every group, ignoring case, and returns the drawable of the
        // first group that matches. Hashtable iteration order is unspecified, so if one extension
        // sits in two groups, which icon comes back is not fixed.
        Set<String[]> icons = extensionIcons.keySet();

        if (fileExtension != null) {
            for (String[] stringArrayExtension : icons) {
                for (String extension : stringArrayExtension) {
                    if (fileExtension.equalsIgnoreCase(extension)) {
                        return extensionIcons.get(stringArrayExtension);
                    }
                }
            }
        }
        // Returned for a null extension or one that no group lists. isSupported relies on this
        // exact drawable to mean unsupported.
        return R.drawable.ic_type_appdata;
    }

    @Override
    public String getHelpWebViewUrl() {
        return getStringResource(R.string.help_web_view_url);
    }

    @Override
    public boolean isMyConnectionsCheckboxDefault() {
        return getBooleanResource(R.bool.my_connections_checkbox_default);
    }

    @Override
    public boolean isConfigurationScreenPrivacyEnabled() {
        return getBooleanResource(R.bool.configuration_screen_privacy_enabled);
    }

    @Override
    public boolean isChangePasswordFromUrl() {
        return getBooleanResource(R.bool.change_password_from_url);
    }

    @Override
    public String getTvPanelEnabledUserPropertyName() {
        return getStringResource(R.string.tv_panel_enabled_user_property_name);
    }

    @Override
    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return getBooleanResource(R.bool.automatic_import_items_into_digital_life);
    }

    @Override
    public int getRoamingSaverStatusDefault() {
        return getIntegerResource(R.integer.roaming_saver_status_default);
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return resolveUrl(getStringResource(R.string.privacy_policy_url));
    }

    @Override
    public int getSyncModeDefault() {
        return getIntegerResource(R.integer.sync_mode_default);
    }

    @Override
    public boolean isDayTime() {
        // Reads the current local hour and checks it against the configured day-time window.
        Calendar currentDate = Calendar.getInstance();

        Date date = new Date();

        currentDate.setTime(date);
        int startHour = (int) getDayTimeStartHours();
        int endHour = (int) getDayTimeEndHours();

        int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
        // Both ends are inclusive and compared at whole-hour precision. With start 8 and end 20,
        // 20:45 has hour 20 and counts as day time, while 21:00 does not.
        return (startHour <= currentHour && endHour >= currentHour);
    }

    @Override
    public String getUserDisabledErrorMessageUrl() {
        return getStringResource(R.string.user_disabled_error_message_url);
    }

    @Override
    public String getSwrveAppId() {
        return getStringResource(R.string.swrve_app_id);
    }

    @Override
    public String getCustomerExternalServiceUrl() {
        return getStringResource(R.string.customer_external_service_url);
    }

    @Override
    public String getChromecastCastApiId() {
        return getStringResource(R.string.chromecast_cast_api_id);
    }

    @Override
    public long getPuzzleNotificationExpectedHour() {
        return getIntegerResource(R.integer.puzzle_notitification_expected_hour);
    }

    @Override
    public ReservePolicy getLocalStorageReservePolicy() {
        // A new PercentReserve is built on each call from the local_storage_safety_threshold
        // integer.
        return new PercentReserve(getIntegerResource(R.integer.local_storage_safety_threshold));
    }

    @Override
    public boolean isFaceDetectionInPicturePreviewEnabled() {
        return getBooleanResource(R.bool.face_detection_in_picture_preview_enabled);
    }

    @Override
    public boolean isLogSectionEnabled() {
        return getBooleanResource(R.bool.log_section_enabled);
    }

    @Override
    public int getBackupModeCardThresholdInMb() {
        return getIntegerResource(R.integer.backup_mode_card_threshold_in_mb);
    }

    @Override
    public long getFreeUpSpaceCriticalThresholdInMb() {
        return getIntegerResource(R.integer.free_up_space_critical_threshold_in_mb);
    }

    @Override
    public String getDefaultPhoneNumber() {
        return getStringResource(R.string.app_default_phone_number);
    }

    @Override
    @NonNull
    public String getTrackUserOnShareTheAppTosUrl() {
        return getStringResource(R.string.track_user_on_share_the_app_tos_url);
    }

    public boolean isResetPimCommandEnabled() {
        return getBooleanResource(R.bool.reset_pim_command_enabled);
    }

    @Override
    public boolean isFamilyCreateSideMenuAlertCheckboxDefault() {
        return getBooleanResource(R.bool.familycreate_sidemenu_alert_checkbox_default);
    }

    @Override
    public long getBandwidthSaverLargeItemsMaxFileSize() {
        // Stored as a string and parsed to a long. A non-numeric value throws
        // NumberFormatException to the caller.
        return Long.parseLong(getStringResource(R.string.bandwidth_saver_large_items_max_file_size));
    }

    public boolean isForceTraceLog() {
        return getBooleanResource(R.bool.force_trace_log);
    }

    @Override
    public String getSwrveStack() {
        return getStringResource(R.string.swrve_stack);
    }

    @Override
    public String getOAuth2ClientId() {
        try {
            // Base64-decodes the stored data, key and iv fields and decrypts them with AesCipher.
            // The bytes become a String using the platform default charset.
            return new String(AesCipher.decryptWithRawKey(
                    Base64.decode(KeyConstants.clientIdKeys.data, Base64.DEFAULT),
                    Base64.decode(KeyConstants.clientIdKeys.key, Base64.DEFAULT),
                    Base64.decode(KeyConstants.clientIdKeys.iv, Base64.DEFAULT)));
        } catch (Exception e) {
            // Any decoding or decryption failure is rethrown as one exception type with the
            // original cause attached.
            throw new IllegalArgumentException("Invalid OAuth2 client id", e);
        }
    }

    public int getClientBatchTaggingPeriod() {
        return getIntegerResource(R.integer.client_batch_tagging_period);
    }

    @Override
    public int getMaxSelectableItemsCount() {
        return getIntegerResource(R.integer.max_selectable_items_count);
    }

    @Override
    public Map<String, String> getOAuth2SignatureValidationMap() {
        // The two arrays are paired by index, and a new map is built on every call.
        String[] keys = getStringArrayResource(R.array.oauth2_signature_validation_keys);
        String[] values = getStringArrayResource(R.array.oauth2_signature_validation_values);
        Map<String, String> map = new HashMap<>();
        if (keys != null && values != null) {
            // Stops at the shorter array, so 3 keys and 2 values give 2 entries and the extra key
            // is dropped. A repeated key keeps the value of its later position.
            for (int i = 0; (i < keys.length) && (i < values.length); ++i) {
                map.put(keys[i], values[i]);
            }
        }
        return map;
    }

    public boolean isContactsImportEnabled() {
        return getBooleanResource(R.bool.contacts_import_enabled);
    }

    @Override
    public MainScreenController.WidgetId getDefaultWidgetId() {
        try {
            // The resource must match a WidgetId constant name exactly, with no case change.
            return MainScreenController.WidgetId.valueOf(getStringResource(R.string.home_default_widget_id));
        } catch (Throwable t) {
            Logger.errorWith(TAG_LOG, () -> getDefaultWidgetErrorMessage());
            return MainScreenController.WidgetId.GALLERY_WIDGET;
        }
    }

    @Override
    public String getOAuth2ClientSecret() {
        try {
            // Same decrypt path as getOAuth2ClientId, but using the client secret fields. Failure
            // again surfaces as IllegalArgumentException with the cause.
            return new String (AesCipher.decryptWithRawKey(
                    Base64.decode(KeyConstants.clientSecretKeys.data, Base64.DEFAULT),
                    Base64.decode(KeyConstants.clientSecretKeys.key, Base64.DEFAULT),
                    Base64.decode(KeyConstants.clientSecretKeys.iv, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid OAuth2 client secret", e);
        }
    }

    public long getDayTimeEndHours() {
        return getIntegerResource(R.integer.day_time_end_hours);
    }

    @Override
    public boolean isCollageFeatureEnabled() {
        return getBooleanResource(R.bool.collage_feature_enabled);
    }

    @Override
    public String getCopyright() {
        String copyrightTemplate = getStringResource(R.string.app_copyright);

        String copyright = null;
        try {
            // The template is assigned before any substitution. If a later step throws, the method
            // returns the text as far as it got: if the customer-name lookup fails, the year is
            // filled in but ${CUSTOMER_NAME} stays literal.
            copyright = copyrightTemplate;
            // Parsing the copyright template to get the current year value
            copyright = copyright.replace("${CURRENT_YEAR}", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            // Parsing the copyright template to get the customer value
            copyright = copyright.replace("${CUSTOMER_NAME}", getStringResource(R.string.copyright_customer_name));
        } catch (Exception e) {
            //do nothing return the normal copyright
        }
        return copyright;
    }

    public long getDayTimeStartHours() {
         return getIntegerResource(R.integer.day_time_start_hours);
    }

    @Override
    public boolean isCountryCodeSelectionVisible() {
        return getBooleanResource(R.bool.country_code_selection_visible);
    }

    @Override
    public OAuthLoginScreenType getOAuthLoginScreenType() {
        try {
            // The value is upper-cased before valueOf, so a resource holding webview matches
            // WEBVIEW. An unknown value or any lookup failure is logged and falls back to WEBVIEW.
            return OAuthLoginScreenType.valueOf(getStringResource(R.string.oauth_login_screen_type).toUpperCase());
        } catch (Exception e) {
            Logger.errorWith(TAG_LOG, () -> getOauthFallbackMessage());
            return OAuthLoginScreenType.WEBVIEW;
        }
    }

    public String getDeviceIdPrefix() {
        return getStringResource(R.string.app_device_id_prefix);
    }

    @Override
    public boolean isMediaSyncEnabled() {
        return getBooleanResource(R.bool.media_sync_enabled);
    }

    @Override
    public List<String> getAutoUploadFolders() {
        // Arrays.asList gives a fixed-size list backed by the resource array. Callers cannot add
        // or remove folders from it.
        return Arrays.asList(getStringArrayResource(R.array.auto_upload_folders));
    }

    @Override
    public long getBandwidthSaverMinSize() {
        return getIntegerResource(R.integer.bandwidth_saver_min_size);
    }

    @Override
    public int getRoamingSupport() {
        return getIntegerResource(R.integer.roaming_support);
    }

    @Override
    public int getSmsValidationMode() {
        return getIntegerResource(R.integer.sms_validation_mode);
    }

    @Override
    public long getSpaceSaverThreshold() {
        return getIntegerResource(R.integer.space_saver_threshold);
    }

    @Override
    public boolean isAllPlansVisible() {
        return getBooleanResource(R.bool.all_plans_visible);
    }

    @Override
    public boolean isGracePeriodEnabled() {
        return getBooleanResource(R.bool.grace_period_enabled);
    }

    @Override
    public boolean isOAuth2Enabled() {
        return getBooleanResource(R.bool.oauth2_enabled);
    }

    @Override
    public boolean isOnboardingEnabled() {
        return getBooleanResource(R.bool.onboarding_enabled);
    }

    @Override
    public boolean isPlanUpgradeEnabled() {
        return getBooleanResource(R.bool.plan_upgrade_enabled);
    }

    @Override
    public boolean isPrivacyPolicyEnabled() {
        return getBooleanResource(R.bool.privacy_policy_enabled);
    }

    @Override
    public boolean isPrivateCloud() {
        return getBooleanResource(R.bool.private_cloud);
    }

    @Override
    public boolean isQuotaCheckEnabled() {
        return getBooleanResource(R.bool.quota_check_enabled);
    }

    @Override
    public boolean isSkipEnabled() {
        return getBooleanResource(R.bool.skip_enabled);
    }

    @Override
    public boolean isSubscriptionPurchaseEnabled() {
        return getBooleanResource(R.bool.subscription_purchase_enabled);
    }

    @Override
    public boolean isTroubleshootingNotificationEnabled() {
        return getBooleanResource(R.bool.troubleshooting_notification_enabled);
    }

    @Override
    public boolean isUpgradeEnforced() {
        return getBooleanResource(R.bool.upgrade_enforced);
    }

    @Override
    public boolean isUpgradeVisible() {
        return getBooleanResource(R.bool.upgrade_visible);
    }

    @Override
    public boolean isBottomNavFontEnabled() {
        return getBooleanResource(R.bool.bottom_nav_font_enabled);
    }

    @Override
    public String getSubscriptionUrl() {
        return resolveUrl(getStringResource(R.string.subscription_url));
    }

    @Override
    public String getResetUrl() {
        return resolveUrl(getStringResource(R.string.reset_url));
    }

    @Override
    public String getHomeUrl() {
        return resolveUrl(getStringResource(R.string.home_url));
    }

    @Override
    public boolean isCustomizationEnabled() {
        return getBooleanResource(R.bool.customization_enabled);
    }

    @Override
    public boolean isSupported(String extension) {
        // True only when some extension group lists the extension. A null extension returns false,
        // because getIconForExtension gives the fallback icon.
        return getIconForExtension(extension) != R.drawable.ic_type_appdata;
    }

    @Override
    public String getMsisdnRequestUrl() {
        return resolveUrl(getStringResource(R.string.msisdn_request_url));
    }

    @Override
    public boolean isMsisdnRequestEnabled() {
        return getBooleanResource(R.bool.msisdn_request_enabled);
    }

    @Override
    public boolean isCreatePuzzleEnabled() {
        return getBooleanResource(R.bool.create_puzzle_enabled);
    }

    @Override
    public boolean isCreatePuzzleFromSideMenu() {
        return getBooleanResource(R.bool.create_puzzle_from_side_menu);
    }

    @Override
    public boolean isPuzzleBitmapSavingEnabled() {
        return getBooleanResource(R.bool.puzzle_bitmap_saving_enabled);
    }

    @Override
    public boolean isEditProfileEnabled() {
        return getBooleanResource(R.bool.edit_profile_enabled);
    }

    @Override
    public boolean isSignupPhoneAutofillEnabled() {
        return getBooleanResource(R.bool.signup_phone_autofill_enabled);
    }

    @Override
    public boolean isSingleCountryEnabled() {
        return getBooleanResource(R.bool.single_country_enabled);
    }

    @Override
    public boolean isSubscriptionsFeatureEnabled() {
        return getBooleanResource(R.bool.subscriptions_feature_enabled);
    }

    @Override
    public boolean useOnboardingFeatureOriented() {
        return getBooleanResource(R.bool.onboarding_feature_oriented);
    }
}
