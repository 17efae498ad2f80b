/*
 * Keeps the client's settings in fields and moves them to and from a string-keyed store that
 * subclasses provide through getRawValue, putStringInternal, containsKey and saveToStorage.
 * loadConfiguration runs once. On a store without a LOG_LEVEL entry it copies defaults from
 * Customization; otherwise loadSettings parses each key with the typed getters, which fall back to
 * a default when a value is missing or unreadable. Setters change fields, and many of them raise
 * dirty flags. notifyChanged then writes every field back with persist false, updates the
 * bandwidth analytics value, posts one bus message per raised flag and clears it, and finally
 * saves the store on the calling thread or on a single background scheduler. A few settings skip
 * the fields and are read and written straight to the store by key.
 */
package com.gallavio.client.configuration;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.AppInfoValue;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.contacts.sync.SyncConfigInfo;
import com.gallavio.contacts.syncml.spds.ChangeItem;
import com.gallavio.contacts.syncml.spds.SyncmlDeviceConfig;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.rx.RxConfiguration;

import app.provider.ConfigurationCredentialsProvider;

import auth.AuthManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import analytics.AnalyticsManager;

import analytics.Analytics2;

import s9.ScreenTargets;

import app.plugins.SourceConfig;
import app.plugins.SourceManager;
import app.plugins.SyncSource;

import app.dialog.DeviceInfo;

import app.sync.model.SyncConfig;

import app.bus.Bus;
import app.bus.MessageBus;

/**
 * Implements SyncConfig through getSyncUrl. The abstract members below are the storage and
 * platform hooks that a concrete subclass has to supply.
 */
public abstract class Configuration implements SyncConfig {

    private static final String LOG_TAG = "Configuration";

    /**
     * getCacheDirectory copes with a null context, but getDisplayDensity and getAndroidId
     * dereference it, so those two need a non-null context.
     */
    private final Context context;

    /**
     * Read again after loading, not only for defaults: persistValues checks the roaming default on
     * every save, getSyncUrl falls back to it, and checkAuthType overrides the stored auth type
     * with it.
     */
    protected Customization customization;

    /**
     * persistValues walks this manager's enabled sources and saves each source config that reports
     * itself dirty.
     */
    protected SourceManager sourceManager;

    /**
     * The initializer is 0, but both the loadSettings fallback and setDefaults use 1. The presence
     * of the LOG_LEVEL key is what loadConfiguration takes as proof that defaults were already
     * copied.
     */
    protected int logLevel = 0;

    /**
     * A null or blank value means no custom server, and getSyncUrl then returns the customization
     * URL.
     */
    protected String customSyncUrl;
    /**
     * setDefaults fills this from the customization only while it is still null, so a value set
     * before loading survives a first run.
     */
    protected String activeDeviceId;
    /**
     * updateBandwidthAppInfo maps 0, 1 and 2 to analytics values. isBandwidthSaverEnabled treats
     * any nonzero value as on.
     */
    protected int bandwidthSaverStatus = 1;
    /**
     * When the customization's roaming default is 0, loadSettings forces 0 here and persistValues
     * never writes ROAMING_SAVER.
     */
    protected int roamingSaver = 2;
    private boolean createFamilySideMenuAlert;
    /**
     * Holds an enum ordinal, not the enum itself. The getter reduces it modulo the number of
     * constants, so a stored number out of range still maps to a constant.
     */
    protected int notificationTriggerType = NotificationTriggerFactory.Type.values()[0].ordinal();
    /**
     * Starts at the current time, and a missing stored value also reads as now, so a fresh
     * configuration counts the last notification as having just happened.
     */
    protected long lastFreeUpSpaceNotificationTimestamp = System.currentTimeMillis();
    /**
     * isAccountCreated and setAuthenticated are both derived from this flag by negation. Changing
     * it through the setter raises setupChanged.
     */
    protected boolean credCheckPending = true;
    protected boolean loginAccountChanged = false;
    /**
     * Defaults to true on a fresh configuration and when the key is missing.
     */
    protected boolean emailRequestPending = true;
    // Whether one of the user's emails still awaits validation (ZalleRiaNotificationWorker).
    protected boolean zalleRiaPending = false;
    /**
     * The setter raises setupChanged only when the value actually flips.
     */
    protected boolean setupAlreadyShown = false;
    protected boolean credCheckRemember = false;
    /**
     * appReady, serverNotified, subscriptionExpired and fullSyncRequired are neither read by
     * loadSettings nor written by persistValues, so they last only as long as this object.
     */
    protected boolean appReady = false;
    protected boolean serverNotified = false;
    protected boolean subscriptionExpired = false;
    protected boolean fullSyncRequired = false;
    protected boolean forceServerCapsReq = false;

    /**
     * buildDeviceInfo turns this into the SyncConfigInfo auth type: 1 becomes 2, and every other
     * value becomes 0.
     */
    protected int authType = 0;

    /**
     * setDefaults stores an empty string here, while loadSettings gives null when the key is
     * missing. setClientNonce handles both.
     */
    protected String clientNonce;
    protected int syncMode;
    private boolean firstInviteSent = false;
    /**
     * Written under SERVER_DEV_INF as a ChangeItem serialization. An empty string is stored when
     * this is null or serialization fails, and loadSettings skips deserializing an empty value.
     */
    protected ScreenTargets serverDeviceInfo = null;
    /**
     * Null until loaded or generated. persistValues and loadDeviceId both generate an id on
     * demand, so a saved configuration always carries DEVICE_ID.
     */
    protected String deviceId = null;

    /**
     * The setter raises settingsChanged only when the value changes.
     */
    protected boolean mediaVeryFirstSync = true;

    protected boolean syncFlag = false;

    /**
     * Set only by loadConfiguration, after its notifyChanged. If that call throws, the flag stays
     * false and the next loadConfiguration retries the load.
     */
    protected boolean configLoaded = false;

    /**
     * -1 means no backup is active. Between setLogLevelWithBackup and restoreLogLevel it holds the
     * saved log level, and getLogLevel reports it in place of logLevel.
     */
    protected int pendingBandwidthSaverStatus = -1;
    /**
     * Dirty flags read by sendChangeMessages, together with bandwidthChanged below. Each flag that
     * is set produces one ConfigurationChangeMessage and is then cleared, so a change that is
     * flagged but never followed by notifyChanged is never announced.
     */
    protected boolean customSyncUrlChanged = false;
    protected boolean setupChanged = false;
    protected boolean credChanged = false;
    protected boolean roamingChanged = false;
    protected boolean settingsChanged = false;

    /**
     * Persisted as SUBSCRIPTIONS_ENABLED. Its setter raises no flag, so the value reaches storage
     * only with the next notifyChanged.
     */
    protected boolean subscriptionsEnabled = false;
    /**
     * Set true by setDefaults but never persisted or loaded.
     */
    protected boolean mediaEnabled = true;

    protected long lastTimestamp = 0;

    /**
     * Kept in memory only; neither loadSettings nor persistValues touches it.
     */
    protected boolean resetRequested = false;

    protected String lastCrashReport = null;

    /**
     * 0 means never shown. setDefaults and the load fallback both use 0.
     */
    protected long lastInAppRateDialogShown = 0;

    /**
     * 0 means unset, which is the condition setAppInstallationTimestampIfUnset checks.
     */
    protected long appInstallationTimestamp = 0;

    protected boolean gracePeriodPopupShown = false;

    protected boolean gracePeriodNotificationShown = false;

    /**
     * Stays a string; getGracePeriodRemaining hands it to DateUtil.daysSince. Null means no date,
     * and then the remaining count is -1.
     */
    private String gracePeriodDeleteDate = null;

    /**
     * -1 means no earlier space figure is known. Both setDefaults and the load fallbacks use -1.
     */
    protected long oldSpaceFree = -1;
    protected long oldSpaceQuota =-1;
    protected long oldSpaceSoftDelete = -1;
    protected long oldSpaceUsed = -1;
    protected boolean oldSpaceUnlimited =false;

    /**
     * The initializer and setDefaults use true, but loadSettings and resetToDefaults take the
     * customization default, so the two paths can disagree.
     */
    protected boolean myConnectionsCheckbox = true;
    /**
     * notifyChanged reads this twice: applyPendingBandwidth uses it to update analytics, then
     * sendChangeMessages posts BANDWIDTH_CHANGE_TYPE and clears it. That is why the analytics step
     * must run first.
     */
    private boolean bandwidthChanged = false;
    private boolean automaticImportEnabled;
    private boolean expandPhoneAlertEnabled;
    /**
     * Stored as a plain string; resetToDefaults clears it to null, which notifies at once.
     */
    private String googleCloudMessagingToken;
    /**
     * Saved as StringUtil.joinObjects output and read back with StringUtil.parseIntegerList. A
     * missing key is parsed from the empty string.
     */
    private List<Integer> autoUploadBucketIds = new ArrayList<>();
    /**
     * Saved as a JSON array of enum names. setDefaults fills it with every FeatureUpgrade
     * constant, so on a fresh configuration hasFeatureUpgrade returns true for all of them.
     */
    protected HashSet<EasyUpgradersController.FeatureUpgrade> featureUpgrades = new HashSet<>();

    private boolean subscriptionPremiumEnabled = false;
    /**
     * Both subscription strings fall back to the empty string, not null, when their keys are
     * missing.
     */
    private String subscriptionPremiumTo;
    private String currentSubscriptionName = "";

    private boolean montagePlayed = false;

    /**
     * Saved as a JSON array of Labels.Origin names. Entries leave only through
     * removePendingLabelOrigin or through callers mutating the set returned by the getter.
     */
    private HashSet<Labels.Origin> pendingLabelsOriginReset = new HashSet<>();

    private boolean smsAutobackupEnabled = false;

    private boolean callLogAutobackupEnabled = false;

    private boolean appListAutobackupEnabled = false;

    private boolean lockScreenWallpaper = false;

    /**
     * markFirstLoadDone sets this only in memory. It is stored as CONF_KEY_FIRSTLOAD_DONE at the
     * next notifyChanged.
     */
    private boolean firstLoadDone = false;

    private boolean updateProfilePicture = false;

    /**
     * Built lazily by getStore through createCacheStore, then reused for the life of this object.
     */
    private DeviceInfo cachedStore;

    /**
     * Receives the BANDWIDTH_SAVER_STATUS app info from updateBandwidthAppInfo.
     */
    private final Analytics2 analyticsTracker;


    public Configuration(Customization customization, SourceManager sourceManager, Context context) {
        // Uses AnalyticsManager.monitor as the tracker. The four-argument constructor lets another
        // tracker be passed in.
        this(customization, sourceManager, context, AnalyticsManager.monitor);
    }

    public Configuration(Customization customization, SourceManager sourceManager, Context context, Analytics2 analyticsTracker) {
        // Only stores collaborators. Nothing is read from storage until loadConfiguration, so
        // until then the fields hold their initializers.
        this.customization = customization;
        this.sourceManager = sourceManager;
        this.context = context;
        this.analyticsTracker = analyticsTracker;
    }

    /**
     * Loads the configuration for the client.If a configuration is already loaded nothing happens.
     * @return true if the default values are copied in the configuration
     */
    public boolean loadConfiguration() {

        // Repeat calls do nothing and return false, even when the first call copied defaults.
        if(configLoaded) {
            return false;
        }

        // Logger.trace takes a supplier, so the message is built only when trace logging is on.
        Logger.trace(LOG_TAG, () -> "Loading configuration");

        boolean defaultsCopied = false;

        // Check if default values have been copied
        String defaultsCopiedRawValue = getRawValue("LOG_LEVEL");

        // Any stored LOG_LEVEL value, even one that does not parse, counts as a configuration that
        // already exists. This relies on getRawValue returning null for a missing key.
        if (defaultsCopiedRawValue == null) {
            // The default values haven't been copied so copy them
            setDefaults();
            // setDefaults sets authType straight from the customization, so checkAuthType is
            // needed only on the load path.
            defaultsCopied = true;
        } else {
            loadSettings();
            // Runs after loadSettings so that the stored AUTH_TYPE is replaced by the current
            // customization default whenever the two differ.
            checkAuthType();
        }

        // Writes the defaults or loaded values back and saves them. After a first run the store
        // then holds LOG_LEVEL, so the next process start takes the loadSettings branch.
        notifyChanged();

        configLoaded = true;
        return defaultsCopied;
    }

    /**
     * Method that ensure that customization updates on authType are respected also when user already used the application
     */
    protected void checkAuthType() {

        // The effect is that authType always equals the customization default after a load.
        // setAuthType raises no flag, and the new value is stored by the notifyChanged that
        // follows in loadConfiguration.
        final int customizatedConfigurationValue=customization.getDefaultAuthType();
        if (customizatedConfigurationValue != getAuthType()) {
            setAuthType(customizatedConfigurationValue);
        }

    }

    /**
     * Loads the whole configuration from the raw values, falling back to
     * the defaults where a value is missing.
     */
    protected void loadSettings() {

        // Each typed getter returns its fallback for a missing or unparsable value, so a store
        // that lacks newer keys still loads, with those settings at their defaults.
        logLevel = getIntValue("LOG_LEVEL", 1);

        customSyncUrl = getStringValue("CUSTOM_SYNC_URL", null);
        activeDeviceId = getStringValue("ACTIVE_DEVICE_ID", customization.getDefaultActiveDeviceId());

        syncMode = getIntValue("SYNC_MODE", customization.getSyncModeDefault());

        clientNonce = getStringValue("CLIENT_NONCE", null);

        // getBooleanValue reads true only for a stored "true" in any letter case. Any other stored
        // text gives false, not the fallback.
        credCheckPending = getBooleanValue("CRED_CHECK_PENDING",
                true);
        loginAccountChanged = getBooleanValue("LOGIN_ACCOUNT_CHANGED", false);

        emailRequestPending = getBooleanValue("EMAIL_REQUEST_PENDING",
                true);
        zalleRiaPending = getBooleanValue("ZALLERIA_PENDING", false);
        credCheckRemember = getBooleanValue("CRED_CHECK_REMEMBER",
                false);
        setupAlreadyShown = getBooleanValue("SETUP_ALREADY_SHOWN",
                false);
        bandwidthSaverStatus = getIntValue("BANDWIDTH_SAVER",
                customization.getBandwidthSaverStatus());
        createFamilySideMenuAlert = getBooleanValue("CREATE_FAMILY_SIDE_MENU_ALERT",
                customization.isFamilyCreateSideMenuAlertCheckboxDefault());

        // The stored number is an ordinal; getNotificationTriggerType wraps it into range.
        notificationTriggerType = getIntValue("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", 0);
        // A missing timestamp becomes the current time, which postpones the next free-up-space
        // notification as if one had just been shown.
        lastFreeUpSpaceNotificationTimestamp = getLongValue("LAST_FREE_UP_SPACE_CRITICAL_NOTIFICATION_TIMESTAMP", System.currentTimeMillis());



        // With a customization default of 0 the stored value is ignored. Together with the guard
        // in persistValues, this keeps roaming saver off for such customizations.
        if (customization.getRoamingSaverStatusDefault() == 0) {
            roamingSaver = 0;
        } else {
            roamingSaver = getIntValue("ROAMING_SAVER", 2);
        }

        forceServerCapsReq = getBooleanValue("FORCE_SERVER_CAPS_REQ",
                false);

        // The fallback is the field's current value, null on a fresh object, so a missing
        // DEVICE_ID is generated later by persistValues or loadDeviceId.
        deviceId = getStringValue("DEVICE_ID", deviceId);

        mediaVeryFirstSync = getBooleanValue("MEDIA_VERY_FIRST_SYNC", mediaVeryFirstSync);

        subscriptionsEnabled = getBooleanValue("SUBSCRIPTIONS_ENABLED", subscriptionsEnabled);

        String serverDevInf = getStringValue("SERVER_DEV_INF", null);
        // persistValues writes an empty string when there is no info, so both null and empty mean
        // nothing to deserialize.
        if (serverDevInf != null && serverDevInf.length() > 0) {
            ChangeItem serializer = new ChangeItem();

            try {
                serverDeviceInfo = serializer.deserialize(serverDevInf);
            } catch (Exception e) {
                // Leaves the info null; the next persistValues then overwrites SERVER_DEV_INF with
                // an empty string.
                Logger.errorWithCause("Configuration", () -> "Cannot deserialize server dev inf", e);
                serverDeviceInfo = null;
            }
        }

        // Read here but replaced by checkAuthType right after loadSettings returns, whenever it
        // differs from the customization default.
        authType = getIntValue("AUTH_TYPE", customization.getDefaultAuthType());

        lastCrashReport = getStringValue("LAST_CRASH_REPORT", null);

        appInstallationTimestamp = getLongValue("CONF_KEY_APP_INSTALATION_TIMESTAMP", 0);

        lastInAppRateDialogShown = getLongValue("CONF_KEY_INAPP_RATE_DIALOG_LASTSHOWN_TIMESTAMP", 0);

        gracePeriodPopupShown = getBooleanValue("CONF_KEY_GRACE_PERIOD_POP_UP_ALREADY_SHOWN", false);

        gracePeriodNotificationShown = getBooleanValue("CONF_KEY_GRACE_PERIOD_NATIVE_SYSTEM_NOTIFICATION_ALREADY_SHOWN", false);

        // Goes through the setter, as setDefaults does; the setter only assigns.
        setGracePeriodDeleteDate(getStringValue("CONF_KEY_GRACE_PERIOD_DELETE_DATE", null));


        // -1 fallbacks match the field initializers and setDefaults.
        oldSpaceFree = getLongValue("CONF_KEY_OLD_SPACE_FREE", -1);
        oldSpaceQuota = getLongValue("CONF_KEY_OLD_SPACE_QUOTA", -1);
        oldSpaceSoftDelete = getLongValue("CONF_KEY_OLD_SPACE_SOFT_DELETE", -1);
        oldSpaceUsed = getLongValue("CONF_KEY_OLD_SPACE_USED", -1);
        oldSpaceUnlimited = getBooleanValue("CONF_KEY_OLD_SPACE_IS_UNLIMITED", false);

        myConnectionsCheckbox = getBooleanValue("MY_CONNECTIONS_CHECKBOX", customization.isMyConnectionsCheckboxDefault());
        automaticImportEnabled = getBooleanValue("CONF_KEY_AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE", customization.isAutomaticImportItemsIntoDigitalLife());
        googleCloudMessagingToken = getStringValue("CONF_KEY_GOOGLE_CLOUD_MESSAGING_TOKEN", null);
        expandPhoneAlertEnabled = getBooleanValue("CONF_KEY_EXPANDPHONE_ALERT_ENABLED", customization.isExpandPhoneAlertEnabled());
        // The empty-string fallback is handed to StringUtil.parseIntegerList, the same parser used
        // for stored lists.
        autoUploadBucketIds = StringUtil.parseIntegerList(getStringValue("CONF_KEY_AUTO_UPLOAD_BUCKET_IDS", ""));

        // Replaces the set that setDefaults may have filled. Names with no matching constant are
        // dropped here.
        featureUpgrades = loadFeatureUpgrades();
        montagePlayed = getBooleanValue("CONF_KEY_MONTAGE_PLAYED", false);

        subscriptionPremiumEnabled = getBooleanValue("SUBSCRIPTION_PREMIUM_ENABLED", false);
        subscriptionPremiumTo = getStringValue("SUBSCRIPTION_PREMIUM_TO", "");
        currentSubscriptionName = getStringValue("CURRENT_SUBSCRIPTION_NAME", "");

        // Unlike the feature upgrades, a missing key falls back to the JSON text "[]" rather than
        // the empty string.
        pendingLabelsOriginReset = loadPendingLabelOrigins();

        smsAutobackupEnabled = getBooleanValue("CONF_KEY_SMS_AUTOBACKUP_ENABLED", false);
        callLogAutobackupEnabled = getBooleanValue("CONF_KEY_CALLLOG_AUTOBACKUP_ENABLED", false);
        appListAutobackupEnabled = getBooleanValue("CONF_KEY_APPLIST_AUTOBACKUP_ENABLED", false);

        firstInviteSent = getBooleanValue("CONF_KEY_IS_FIRST_INVITE_TO_FAMILY_SEND", false);

        lockScreenWallpaper = getBooleanValue("CONF_KEY_LOCK_SCREEN_BACKGROUND_WALLPAPER", false);

        firstLoadDone = getBooleanValue("CONF_KEY_FIRSTLOAD_DONE", false);
        updateProfilePicture = getBooleanValue("CONF_KEY_UPDATE_PROFILE_PICTURE", false);
    }

    private HashSet<EasyUpgradersController.FeatureUpgrade> loadFeatureUpgrades() {
        // A fresh set is built and returned; loadSettings assigns it over the field.
        HashSet<EasyUpgradersController.FeatureUpgrade> featureUpgrades = new HashSet<>();
        String jsonFeatureUpgrades = getStringValue("CONF_KEY_FEATURE_UPGRADE_COMPLETED", "");

        // Parsed with the raw HashSet class, and the loop treats each element as a String name.
        HashSet<String> upgrades = JsonParserImpl.create().fromJson(jsonFeatureUpgrades, HashSet.class);

        // A null parse result gives an empty set, which leaves hasFeatureUpgrade false for every
        // upgrade.
        if (upgrades == null) {
            return featureUpgrades;
        }

        for (String name : upgrades) {
            try {
                // valueOf throws IllegalArgumentException for a name with no matching constant.
                // That entry is logged and skipped, and the next persistValues rewrites the JSON
                // without it.
                final EasyUpgradersController.FeatureUpgrade feature = EasyUpgradersController.FeatureUpgrade.valueOf(name);
                if (feature != null) {
                    featureUpgrades.add(feature);
                }
            } catch (IllegalArgumentException e) {
                Logger.errorWith(LOG_TAG, () -> "unable to find feature for " + name + ", skipping");
            }
        }

        return featureUpgrades;
    }

    @NonNull
    private HashSet<Labels.Origin> loadPendingLabelOrigins() {
        // Same scheme as loadFeatureUpgrades: a null parse result gives an empty set, and unknown
        // names are logged and skipped.
        HashSet<Labels.Origin> pendingLabelsOriginReset = new HashSet<>();
        String jsonPendingLabelOrigin = getStringValue("CONF_KEY_PENDING_LABELS_ORIGIN_RESET", "[]");

        HashSet<String> labelsNames = JsonParserImpl.create().fromJson(jsonPendingLabelOrigin, HashSet.class);

        if (labelsNames == null) {
            return pendingLabelsOriginReset;
        }

        for (String originName : labelsNames) {
            try {
                // valueOf throws for unknown names, so the catch below drops them one by one and
                // keeps the others.
                pendingLabelsOriginReset.add(Labels.Origin.valueOf(originName));
            } catch (IllegalArgumentException e) {
                Logger.errorWith(LOG_TAG, () -> "unable to find origin " + originName);
            }
        }

        return pendingLabelsOriginReset;
    }

    /**
     * Contract used by every typed getter and by the first-run test in loadConfiguration: return
     * the stored string, or null when the key is absent.
     */
    protected abstract String getRawValue(String key);

    public abstract RxConfiguration getRxConfigurationInternal();

    /**
     * Saves the configuration to the permanent storage.
     */
    public abstract void saveToStorage();

    /**
     * Tells whether change notifications should run on a background scheduler.
     * @return true to notify asynchronously, false to notify on the calling thread
     */
    protected abstract boolean shouldNotifyAsync();

    /**
     * Copy the default configuration values
     */
    protected void setDefaults() {
        Logger.info(LOG_TAG, () -> "Copying default configuration values");

        // Keeps an activeDeviceId assigned before loading; only a null value takes the
        // customization default.
        if (activeDeviceId == null) {
            activeDeviceId = customization.getDefaultActiveDeviceId();
        }
        credCheckPending = true;
        loginAccountChanged = false;
        emailRequestPending = true;
        credCheckRemember = false;
        setupAlreadyShown = false;
        syncMode = customization.getSyncModeDefault();
        bandwidthSaverStatus = customization.getBandwidthSaverStatus();
        createFamilySideMenuAlert = customization.isFamilyCreateSideMenuAlertCheckboxDefault();
        roamingSaver = customization.getRoamingSaverStatusDefault();

        forceServerCapsReq = false;

        clientNonce = "";
        logLevel = 1;

        authType = customization.getDefaultAuthType();
        // Always a fresh id, replacing any deviceId the field held.
        deviceId = generateDeviceId();

        mediaVeryFirstSync = true;

        subscriptionsEnabled = false;
        mediaEnabled = true;

        lastTimestamp = 0;
        lastInAppRateDialogShown = 0;
        appInstallationTimestamp = 0;

        notificationTriggerType = 0;
        lastFreeUpSpaceNotificationTimestamp = System.currentTimeMillis();

        gracePeriodPopupShown = false;
        gracePeriodNotificationShown = false;
        setGracePeriodDeleteDate(null);

        oldSpaceFree = -1;
        oldSpaceQuota =-1;
        oldSpaceSoftDelete = -1;
        oldSpaceUsed = -1;
        oldSpaceUnlimited =false;

        myConnectionsCheckbox = true;
        automaticImportEnabled = customization.isAutomaticImportItemsIntoDigitalLife();
        expandPhoneAlertEnabled = customization.isExpandPhoneAlertEnabled();
        autoUploadBucketIds = new ArrayList<>();
        // Cleared first, then filled with every FeatureUpgrade constant, so a new configuration
        // starts with all upgrades marked.
        featureUpgrades.clear();
        featureUpgrades.addAll(Arrays.asList(EasyUpgradersController.FeatureUpgrade.values()));

        smsAutobackupEnabled = false;
        callLogAutobackupEnabled = false;
        appListAutobackupEnabled = false;

        firstInviteSent = false;
    }

    public boolean isCredCheckPending() {
        return credCheckPending;
    }

    public void setCredCheckPending(boolean credCheckPending) {
        // Only a real change raises setupChanged. The SETUP message is posted at the next
        // notifyChanged, not here.
        if (this.credCheckPending != credCheckPending) {
            setupChanged = true;
            this.credCheckPending = credCheckPending;
        }
    }

    public boolean isLoginAccountChanged() {
        return loginAccountChanged;
    }

    public void setLoginAccountChanged(boolean loginAccountChanged) {
        // Like most plain setters in this class, this raises no flag and does not save; the value
        // reaches storage only when something calls notifyChanged.
        this.loginAccountChanged = loginAccountChanged;
    }

    public boolean isEmailRequestPending() {
        return emailRequestPending;
    }

    public void setEmailRequestPending(boolean emailRequestPending) {
        this.emailRequestPending = emailRequestPending;
    }

    public boolean isZalleRiaPending() {
        return zalleRiaPending;
    }

    public void setZalleRiaPending(boolean zalleRiaPending) {
        this.zalleRiaPending = zalleRiaPending;
    }

    public void setSetupAlreadyShown(boolean setupAlreadyShown) {
        // Only a real change raises setupChanged; resetToDefaults uses this to post a SETUP
        // message when the flag was true.
        if (this.setupAlreadyShown != setupAlreadyShown) {
            setupChanged = true;
            this.setupAlreadyShown = setupAlreadyShown;
        }
    }

    /**
     * Returns the bandwidth saver status.
     * @return
     */
    public int getBandwidthSaverStatus() {
        return bandwidthSaverStatus;
    }

    /**
     * Returns the roaming saver status.
     * @return
     */
    public int getRoamingSaver() {
        return roamingSaver;
    }

    public boolean isCreateFamilySideMenuAlert() {
        return createFamilySideMenuAlert;
    }

    public boolean isForceServerCapsReq() {
        return forceServerCapsReq;
    }

    public abstract String getUserAccount();

    /**
     * Return the url of the server the client should connect to.
     *
     * @return
     */
    /**
     * The server url the user set, or null when none is set.
     */
    public String getCustomSyncUrl() {
        return customSyncUrl;
    }

    @Override
    public String getSyncUrl() {
        // isNotBlank filters null, empty and whitespace-only values. For example, a custom URL of
        // " " falls back to the customization URL.
        if (StringUtil.isNotBlank(customSyncUrl)) {
            return customSyncUrl;
        } else {
            return customization.getSyncUrl();
        }
    }

    public void setSyncUrl(String url) {
        // Compares with the effective URL, so setting the customization URL while no custom URL
        // exists records nothing. Setting "" stores an empty custom URL that getSyncUrl treats as
        // unset. A null url throws NullPointerException here.
        if (!url.equals(getSyncUrl())) {
            customSyncUrlChanged = true;
            customSyncUrl = url;
        }
    }

    /**
     * Returns the encoded sync url.
     * @return
     */
    public String getEncodedSyncUrl() {
        String url = getSyncUrl();
        // Derived from the effective URL, so it follows either the custom or the customization
        // URL.
        return StringUtil.getOrigin(url);
    }

    /**
     * Set the clientNonce
     *
     * @param clientNonce
     */
    public void setClientNonce(String clientNonce) {
        // Covers null on both sides. Setting "a" over null, null over "a", or "b" over "a" raises
        // settingsChanged. Setting null over null, or "a" over "a", leaves everything untouched.
        if ((clientNonce != null && !clientNonce.equals(this.clientNonce))
                || (clientNonce == null && this.clientNonce != null)) {
            settingsChanged = true;
            this.clientNonce = clientNonce;
        }
    }

    public Context getContext() { return context; }

    /**
     * Set the bandwidth saver status, flagging the change and notifying it
     *
     * @param bandwidthSaverStatus the new bandwidth saver status
     */
    public void setBandwidthSaverStatus(int bandwidthSaverStatus) {
        // Only a real change flags and notifies. That notifyChanged persists, updates analytics,
        // posts BANDWIDTH_CHANGE_TYPE and saves in one step.
        if (this.bandwidthSaverStatus!= bandwidthSaverStatus) {
            bandwidthChanged = true;
            this.bandwidthSaverStatus = bandwidthSaverStatus;

            // Saves at once, unlike setRoamingSaver, which waits for a later notifyChanged.
            notifyChanged();
        }
    }

    public void setRoamingSaver(int roamingSaver) {
        // Raises roamingChanged but does not save or post; both happen at the next notifyChanged.
        // Under a customization roaming default of 0 the value is never persisted.
        if (this.roamingSaver != roamingSaver) {
            roamingChanged = true;
            this.roamingSaver = roamingSaver;
        }
    }

    public void setCreateFamilySideMenuAlert(boolean createFamilySideMenuAlert) {
        // No dirty flag is raised; the value is stored only by a later notifyChanged.
        if (this.createFamilySideMenuAlert != createFamilySideMenuAlert) {
            this.createFamilySideMenuAlert = createFamilySideMenuAlert;
        }
    }

    /**
     * Get the cache directory of the application, or null without a context
     */
    public File getCacheDirectory() {
        // Returns null when there is no context.
        if (context != null) {
            return context.getCacheDir();
        }

        return null;
    }

    /**
     * Get the log level
     *
     * @return one of the log level
     */
    public int getLogLevel() {
        // while a temporary level is active, the backed-up level is reported
        return pendingBandwidthSaverStatus == -1 ? logLevel : pendingBandwidthSaverStatus;
    }

    /**
     * Generates a new device id.
     *
     * @return the generated deviceId
     */
    abstract protected String generateDeviceId();

    /**
     * Retrieves the device id
     *
     * @return the device id
     */
    public String loadDeviceId() {
        // The SyncmlDeviceConfig id takes precedence. The field only fills it when it is blank, and an
        // id is generated when the field is blank too.
        if (StringUtil.isBlank(getSyncConfiguration().getDeviceId())) {
            // Reached only when the SyncmlDeviceConfig has no id. The field is used if set, and
            // generated only when it is blank too.
            if (StringUtil.isBlank(deviceId)) {
                deviceId = generateDeviceId();
            }
            // Copies the id into the sync configuration, so later calls return it through the
            // first check without touching the field.
            getSyncConfiguration().setDeviceId(deviceId);
        }
        // Always read back from the sync configuration, which makes its value the one returned.
        return getSyncConfiguration().getDeviceId();
    }

    public boolean isMediaVeryFirstSync() {
        return mediaVeryFirstSync;
    }

    public void setMediaVeryFirstSync(boolean value) {
        // Only a real change raises settingsChanged.
        if (value != mediaVeryFirstSync) {
            settingsChanged = true;
            mediaVeryFirstSync = value;
        }
    }

    public void markFirstLoadDone() {
        // In memory only until the next notifyChanged.
        firstLoadDone = true;
    }

    /**
     * Get if the subscription is enabled
     */
    public boolean isSubscriptionsEnabled() {
        return subscriptionsEnabled;
    }

    /**
     * Set if the subscriptions are enabled
     */
    public void setSubscriptionsEnabled(boolean subscriptionsEnabled) {
        this.subscriptionsEnabled = subscriptionsEnabled;
    }

    /**
     * Get the timestamp of the last free up space critical notification
     */
    public long getLastFreeUpSpaceNotificationTimestamp() {
        return lastFreeUpSpaceNotificationTimestamp;
    }

    /**
     * Set the timestamp of the last free up space critical notification
     */
    public void setLastFreeUpSpaceNotificationTimestamp(long timestamp) {

        // Not saved here; the value is persisted only by a later notifyChanged.
        lastFreeUpSpaceNotificationTimestamp = timestamp;
    }

    public void putWatchfolderTimestamp(String watchfolderId, long timestamp) {
        // The key is the prefix followed by the watchfolder id, written with persist true directly
        // rather than through a field.
        putLong("CONF_KEY_WATCHFOLDER_UPDATE_TIMESTAMP_PREFIX" + watchfolderId, timestamp);
    }

    public long getWatchfolderUpdateTimestamp(String watchfolderId, long defaultTimestamp) {
        String configurationKey = "CONF_KEY_WATCHFOLDER_UPDATE_TIMESTAMP_PREFIX" + watchfolderId;
        // On the first read for an id, the caller's default is stored and saved. Later reads
        // return that stored value, so a first call with 1000 and a second call with 2000 both
        // give 1000.
        if (!containsKey(configurationKey)) {
            putLong(configurationKey, defaultTimestamp);
            notifyChanged();
        }
        // The containsKey branch above has just stored the key, so this read finds a value; the
        // default matters only if that value does not parse.
        return getLongValue(configurationKey, defaultTimestamp);
    }

    public abstract String getDeviceDescription();

    /**
     * Set the ScreenTargets (server device info) locally.
     *
     * @param serverDeviceInfo
     */
    public void setServerDeviceInfo(ScreenTargets serverDeviceInfo) {
        this.serverDeviceInfo = serverDeviceInfo;
    }

    /**
     * Retrieve the ScreenTargets (server device info) locally.
     */
    public ScreenTargets getServerDeviceInfo() {
        return serverDeviceInfo;
    }

    public boolean getResetRequested() {
        return resetRequested;
    }

    public void setResetRequested(boolean resetRequested) {
        this.resetRequested = resetRequested;
    }

    public String getLastCrashReport() {
        return lastCrashReport;
    }

    public void setLastCrashReport(String report) {
        this.lastCrashReport = report;
    }

    public long getLastInAppRateDialogShown() {
        return lastInAppRateDialogShown;
    }

    public void setLastInAppRateDialogShown(long timestamp) {
        this.lastInAppRateDialogShown = timestamp;
    }

    public boolean isGracePeriodPopupShown() {
        return gracePeriodPopupShown;
    }

    public void setGracePeriodPopupShown(boolean gracePeriodPopupShown) {
        this.gracePeriodPopupShown = gracePeriodPopupShown;
    }

    public boolean isGracePeriodNotificationShown() {
        return gracePeriodNotificationShown;
    }

    public void setGracePeriodNotificationShown(boolean gracePeriodNotificationShown) {
        this.gracePeriodNotificationShown = gracePeriodNotificationShown;
    }

    public boolean isSubscriptionExpired() {
        return subscriptionExpired;
    }

    public void setSubscriptionExpired(boolean subscriptionExpired) {
        this.subscriptionExpired = subscriptionExpired;
    }

    public boolean isFullSyncRequired() {
        return fullSyncRequired;
    }

    public void setFullSyncRequired(boolean fullSyncRequired) {
        this.fullSyncRequired = fullSyncRequired;
    }

    public SyncConfigInfo buildDeviceInfo() {
        final SyncConfigInfo syncConfigInfo = new SyncConfigInfo();


        String ownerID = "";
        // ownerId stays the empty string when the provider has no credentials.
        if(buildSyncConfig().getCredentials() != null) {
            ownerID = buildSyncConfig().getCredentials().getUser();
        }

        syncConfigInfo.syncUrl = getSyncUrl();
        syncConfigInfo.ownerId = ownerID;
        syncConfigInfo.authManager = buildSyncConfig();
        syncConfigInfo.clientNonce = clientNonce;

        // For example, authType 1 sends 2, while 0 or 5 send 0.
        if (getAuthType() == 1) {
            syncConfigInfo.authType = 2;
        } else {
            syncConfigInfo.authType = 0;
        }


        // Delegated to the subclass through getDeviceDescription.
        syncConfigInfo.deviceDescription = getDeviceDescription();

        return syncConfigInfo;
    }

    public boolean isFirstInviteSent() {
        return firstInviteSent;
    }

    public void setCurrentSubscriptionName(String currentSubscriptionName) {
        this.currentSubscriptionName = currentSubscriptionName;
    }

    public boolean isMontagePlayed() {
        return montagePlayed;
    }

    public boolean isFirstLoadDone() {
        return firstLoadDone;
    }

    public boolean isOldSpaceUnlimited() {
        return oldSpaceUnlimited;
    }

    public boolean setOldSpaceUnlimited(boolean oldSpaceUnlimited) {
        // Returns the value just set, as do the other old-space setters with return values.
        this.oldSpaceUnlimited = oldSpaceUnlimited;
        return oldSpaceUnlimited;
    }

    public long getOldSpaceQuota() {
        return oldSpaceQuota;
    }

    public void setOldSpaceQuota(long oldSpaceQuota) {
        this.oldSpaceQuota = oldSpaceQuota;
    }

    public long getOldSpaceSoftDelete() {
        return oldSpaceSoftDelete;
    }

    public long setOldSpaceSoftDelete(long oldSpaceSoftDelete) {
        this.oldSpaceSoftDelete = oldSpaceSoftDelete;
        return oldSpaceSoftDelete;
    }

    public long getOldSpaceUsed() {
        return oldSpaceUsed;
    }

    public long setOldSpaceUsed(long oldSpaceUsed) {
        this.oldSpaceUsed = oldSpaceUsed;
        return oldSpaceUsed;
    }

    /**
     * Return the type of authentication
     *
     * @return
     */
    public int getAuthType() {
        return authType;
    }

    /**
     * Set the type of authentication to use with the server
     *
     * @param authType
     */
    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public NotificationTriggerFactory.Type getNotificationTriggerType() {
        // The modulo keeps any non-negative stored ordinal in range. With three constants, a
        // stored 4 reads as index 1.
        return NotificationTriggerFactory.Type.values()[notificationTriggerType % NotificationTriggerFactory.Type.values().length];
    }

    public void setNotificationTriggerType(NotificationTriggerFactory.Type notificationTriggerType) {
        // Stores the ordinal and saves at once, without raising any change flag.
        this.notificationTriggerType = notificationTriggerType.ordinal();

        notifyChanged();
    }

    public boolean isMyConnectionsCheckbox() {
        return myConnectionsCheckbox;
    }

    public void setMyConnectionsCheckbox(boolean myconnectionsCheckbox) {
        // No flag is raised; the value waits for a later notifyChanged.
        if (this.myConnectionsCheckbox != myconnectionsCheckbox) {
            this.myConnectionsCheckbox = myconnectionsCheckbox;
        }
    }

    public String getGracePeriodDeleteDate() {
        return gracePeriodDeleteDate;
    }

    public void setGracePeriodDeleteDate(String gracePeriodDeleteDate) {
        this.gracePeriodDeleteDate = gracePeriodDeleteDate;
    }

    /**
     * Counts the number of days between remaining from now to the gracePeriod delete time
     * @return the number of days between remaining from now to the gracePeriod delete time
     */
    public long getGracePeriodRemaining() {
        // -1 signals that no delete date is stored. Otherwise the result is whatever
        // DateUtil.daysSince computes between the stored date string and now.
        if (getGracePeriodDeleteDate() != null) {
            Calendar now = Calendar.getInstance();
            long time = DateUtil.daysSince( getGracePeriodDeleteDate(), now.getTimeInMillis());
            return time;
        }
        return -1;
    }

    /**
     * Resets to the defaults of the configuration.
     */
    public void resetToDefaults() {
        // Several of these setters call notifyChanged themselves. setBandwidthSaverStatus does so
        // when the value changes, and setAutomaticImportEnabled, setGoogleCloudMessagingToken and
        // setAutoUploadBucketIds always do, so the store can be saved up to five times. Flags
        // raised by earlier calls, such as the roaming change, are posted by the first of those
        // calls that follows.
        setBandwidthSaverStatus(customization.getBandwidthSaverStatus());
        setSetupAlreadyShown(false);
        setLastFreeUpSpaceNotificationTimestamp(System.currentTimeMillis());
        setMyConnectionsCheckbox(customization.isMyConnectionsCheckboxDefault());
        setAutomaticImportEnabled(customization.isAutomaticImportItemsIntoDigitalLife());
        setRoamingSaver(customization.getRoamingSaverStatusDefault());
        setGoogleCloudMessagingToken(null);
        setAutoUploadBucketIds(new ArrayList<Integer>());

        // The final save covers setters that only flag or assign, such as
        // setLastFreeUpSpaceNotificationTimestamp and setMyConnectionsCheckbox.
        notifyChanged();
    }

    /**
     * Returns whether the server was notified
     */
    public boolean isServerNotified() {
        return serverNotified;
    }

    /**
     * Sets whether the server was notified
     */
    public void setServerNotified(boolean serverNotified) {
        this.serverNotified = serverNotified;
    }

    public boolean isBandwidthSaverEnabled() {
        // Any value other than 0 counts as enabled, including values outside the 0 to 2 range
        // mapped for analytics.
        return bandwidthSaverStatus != 0;
    }

    public boolean isAutomaticImportEnabled() {
        return automaticImportEnabled;
    }

    public void setAutomaticImportEnabled(boolean automaticImportEnabled) {
        // Saves at once on every call, even when the value is unchanged.
        this.automaticImportEnabled = automaticImportEnabled;
        notifyChanged();
    }

    public void setLogLevelWithBackup(int tempLogLevel) {
        // Does not call Logger.setLevel and raises no flag. Calling it twice before restoring
        // replaces the backup: at level 3, a backup call with 5 stores 3, a second one with 6
        // stores 5, and restore then gives 5.
        pendingBandwidthSaverStatus = logLevel;
        logLevel = tempLogLevel;
    }

    public void setLogLevel(int logLevel) {
        // Only a real change raises settingsChanged.
        if (this.logLevel != logLevel) {
            settingsChanged = true;
            this.logLevel = logLevel;
        }

        // Applied to the Logger on every call, even when the stored level is unchanged.
        Logger.setLevel(logLevel);
    }

    public void restoreLogLevel() {
        // Call only after setLogLevelWithBackup; with no backup active, logLevel becomes -1. Like
        // the backup call, this does not call Logger.setLevel.
        logLevel = pendingBandwidthSaverStatus;
        pendingBandwidthSaverStatus = -1;
    }

    public boolean isExpandPhoneAlertEnabled() {
        return expandPhoneAlertEnabled;
    }

    public void setExpandPhoneAlertEnabled(boolean expandPhoneAlertEnabled) {
        // Saves at once on every call.
        this.expandPhoneAlertEnabled = expandPhoneAlertEnabled;
        notifyChanged();
    }

    public String getGoogleCloudMessagingToken() {
        return googleCloudMessagingToken;
    }

    public void setGoogleCloudMessagingToken(String token) {
        // Saves at once; resetToDefaults uses this with null.
        this.googleCloudMessagingToken = token;
        notifyChanged();
    }

    public long getLongValue(String key, long defaultValue) {

        long returnValue = defaultValue;

        // The typed getters share one pattern: fetch the raw string, then parse it or keep the
        // default.
        String stringValue = getRawValue(key);

        if (stringValue != null) {
            try {
                // A value such as "12a" throws NumberFormatException, and the default is returned.
                returnValue = Long.parseLong(stringValue);
            } catch (Exception e) {
                // Do nothing return the default value
            }
        }

        return returnValue;
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {

        boolean returnValue = defaultValue;

        String stringValue = getRawValue(key);

        if (stringValue != null) {
            // Upper-casing makes "true", "True" and "TRUE" all read true, matching the "TRUE" and
            // "FALSE" that putBooleanInternal writes.
            stringValue = stringValue.toUpperCase();
            returnValue = stringValue.equals("TRUE");
        }

        return returnValue;
    }


    public int getIntValue(String key, int defaultValue) {
        int returnValue = defaultValue;

        String stringValue = getRawValue(key);

        if (stringValue != null) {
            try {
                // Values outside the int range, or non-numeric text, fall back to the default.
                returnValue = Integer.parseInt(stringValue);
            } catch (Exception e) {
                // Do nothing return the default value
            }
        }

        return returnValue;
    }

    public String getStringValue(String key, String defaultValue) {
        String returnValue = defaultValue;
        // The default is used only when the key is absent; a stored empty string is returned as
        // is.
        String stringValue = getRawValue(key);

        if (stringValue != null) {
            returnValue = stringValue;
        }

        return returnValue;
    }

    public abstract byte[] getBytesValue(String key, byte[] defaultValue);


    public void putString(String key, String value) {
        // Public writes pass persist true, while persistValues passes false for its bulk write;
        // what the flag does is up to the subclass.
        putStringValue(key, value, true);
    }

    public void putStringValue(String key,
                               String value,
                               boolean persist) {

        putStringInternal(key, value, persist);
    }

    /**
     * The single sink for every typed putter: ints, longs and booleans are all turned into strings
     * before they reach it.
     */
    protected abstract void putStringInternal(String key,
                                              String value,
                                              boolean persist);


    public void putInt(String key, int value) {
        putIntInternal(key, value, true);
    }


    public void putIntInternal(String key, int value, boolean persist) {

        // Decimal text, which getIntValue parses back; putLongInternal does the same for
        // getLongValue.
        String strValue = String.valueOf(value);
        putStringInternal(key, strValue, persist);
    }

    public void putLong(String key, long value) {
        putLongInternal(key, value, true);
    }

    public void putLongInternal(String key, long value, boolean persist) {

        String strValue = String.valueOf(value);
        putStringInternal(key, strValue, persist);
    }

    public void putBooleanInternal(String key,
                                   boolean value,
                                   boolean persist) {

        // Uppercase literals, which getBooleanValue matches after upper-casing the stored text.
        String strValue = value ? "TRUE" : "FALSE";
        putStringInternal(key, strValue, persist);
    }

    public void putBoolean(String key, boolean value) {
        putBooleanInternal(key, value, true);
    }


    public void putBytes(String key, byte[] value) {
        putBytesInternal(key, value, true);
    }


    public abstract void putBytesInternal(String key,
                                          byte[] value,
                                          boolean persist);

    /**
     * Used by getWatchfolderUpdateTimestamp to tell a missing key from a stored one.
     */
    protected abstract boolean containsKey(String key);


    /**
     * Notify that some property of the configuration has changed.
     *
     */
    public void notifyChanged() {


        // Writes fields to the store first, so the save at the end includes them.
        persistValues();
        // Must come before sendChangeMessages, which clears bandwidthChanged.
        applyPendingBandwidth();
        // Runs on the calling thread in both modes, so listeners may read values that have been
        // written to the store but not yet saved.
        sendChangeMessages();

        // Values are written and messages posted on the calling thread. When asynchronous, the
        // caller returns before they are saved, and a failure of the save is only logged through
        // RxUtils.logError. Saves run one at a time.
        if (shouldNotifyAsync()) {
            // Completable.fromRunnable defers saveToStorage until subscription; subscribeOn moves
            // that run onto the shared single-thread scheduler.
            Completable.fromRunnable(this::saveToStorage)
                    .subscribeOn(Schedulers.single())
                    .subscribe(Configuration::doNothing, RxUtils.logError);
        } else {
            // The synchronous path saves before returning, and any exception reaches the caller.
            saveToStorage();
        }
    }

    public void notifySourceChanged(SyncSource source) {
        // The save, or its scheduling, happens before the source message is posted.
        notifyChanged();
        ConfigurationChangeMessage msg = new ConfigurationChangeMessage();
        msg.setChangeType(ConfigurationChangeMessage.SOURCE_CHANGE_TYPE);
        msg.setSource(source);
        // Goes through getMessageBus, whereas sendChangeMessages posts through the static
        // Bus.post.
        getMessageBus().post(msg);
    }


    /**
     * Writes the current values to the raw storage.
     */
    protected void persistValues() {
        // Every write uses persist false; storing them for good is left to saveToStorage, which
        // notifyChanged calls afterward.
        putIntInternal("LOG_LEVEL", logLevel, false);

        putStringValue("CUSTOM_SYNC_URL", customSyncUrl, false);
        putStringValue("ACTIVE_DEVICE_ID",  activeDeviceId, false);


        putStringValue("CLIENT_NONCE", clientNonce, false);

        putBooleanInternal("CRED_CHECK_PENDING", credCheckPending, false);

        putBooleanInternal("LOGIN_ACCOUNT_CHANGED", loginAccountChanged, false);

        putBooleanInternal("EMAIL_REQUEST_PENDING", emailRequestPending, false);

        putBooleanInternal("ZALLERIA_PENDING", zalleRiaPending, false);

        putBooleanInternal("CRED_CHECK_REMEMBER", credCheckRemember, false);

        putBooleanInternal("SETUP_ALREADY_SHOWN", setupAlreadyShown, false);

        putIntInternal("SYNC_MODE", syncMode, false);

        putBooleanInternal("FORCE_SERVER_CAPS_REQ", forceServerCapsReq, false);

        putIntInternal("BANDWIDTH_SAVER",bandwidthSaverStatus, false);

        putBooleanInternal("CREATE_FAMILY_SIDE_MENU_ALERT",createFamilySideMenuAlert, false);

        putIntInternal("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", notificationTriggerType, false);

        putLongInternal("LAST_FREE_UP_SPACE_CRITICAL_NOTIFICATION_TIMESTAMP", lastFreeUpSpaceNotificationTimestamp, false);

        // Mirrors loadSettings: with a customization roaming default of 0, ROAMING_SAVER is never
        // written.
        if (customization.getRoamingSaverStatusDefault() != 0) {
            putIntInternal("ROAMING_SAVER", roamingSaver, false);
        }

        // Generating the id here makes sure DEVICE_ID is never written as null.
        if (deviceId == null) {
            deviceId = generateDeviceId();
        }

        putStringValue("DEVICE_ID", deviceId, false);


        putBooleanInternal("MEDIA_VERY_FIRST_SYNC", mediaVeryFirstSync, false);

        putBooleanInternal("SUBSCRIPTIONS_ENABLED", subscriptionsEnabled, false);

        // Any serialization error is logged, and an empty string is stored in place of a value.
        if (serverDeviceInfo != null) {
            ChangeItem serializer = new ChangeItem();

            try {
                String serverDevInf = serializer.serialize(serverDeviceInfo);
                putStringValue("SERVER_DEV_INF", serverDevInf, false);
            } catch (Exception e) {
                Logger.errorWithCause("Configuration", () -> "Cannot serialize server dev inf", e);
                putStringValue("SERVER_DEV_INF", "", false);
            }
        } else {
            putStringValue("SERVER_DEV_INF", "", false);
        }

        putIntInternal("AUTH_TYPE", authType, false);

        // Saves only the enabled sources whose config reports itself dirty; clean or disabled
        // sources are untouched.
        final Enumeration<BaseSource> e = sourceManager.getEnabledSources();
        while(e.hasMoreElements()) {
            final BaseSource source = e.nextElement();

            SourceConfig config = source.getConfig();

            if(config.isDirty()) {
                config.save();
            }
        }

        putStringValue("LAST_CRASH_REPORT", lastCrashReport, false);

        putLongInternal("CONF_KEY_INAPP_RATE_DIALOG_LASTSHOWN_TIMESTAMP", lastInAppRateDialogShown, false);

        putLongInternal("CONF_KEY_APP_INSTALATION_TIMESTAMP", appInstallationTimestamp, false);

        putBooleanInternal("CONF_KEY_GRACE_PERIOD_POP_UP_ALREADY_SHOWN", gracePeriodPopupShown, false);

        putBooleanInternal("CONF_KEY_GRACE_PERIOD_NATIVE_SYSTEM_NOTIFICATION_ALREADY_SHOWN", gracePeriodNotificationShown, false);

        putStringValue("CONF_KEY_GRACE_PERIOD_DELETE_DATE", getGracePeriodDeleteDate(), false);

        putLongInternal("CONF_KEY_OLD_SPACE_FREE", oldSpaceFree, false);
        putLongInternal("CONF_KEY_OLD_SPACE_QUOTA", oldSpaceQuota, false);
        putLongInternal("CONF_KEY_OLD_SPACE_SOFT_DELETE", oldSpaceSoftDelete, false);
        putLongInternal("CONF_KEY_OLD_SPACE_USED", oldSpaceUsed, false);
        putBooleanInternal("CONF_KEY_OLD_SPACE_IS_UNLIMITED", oldSpaceUnlimited, false);

        putBooleanInternal("MY_CONNECTIONS_CHECKBOX", myConnectionsCheckbox, false);
        putBooleanInternal("CONF_KEY_AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE", automaticImportEnabled, false);

        putStringValue("CONF_KEY_GOOGLE_CLOUD_MESSAGING_TOKEN", googleCloudMessagingToken, false);
        putBooleanInternal("CONF_KEY_EXPANDPHONE_ALERT_ENABLED", expandPhoneAlertEnabled, false);

        // Joined for storage and read back with StringUtil.parseIntegerList in loadSettings.
        putStringValue("CONF_KEY_AUTO_UPLOAD_BUCKET_IDS", StringUtil.joinObjects(autoUploadBucketIds), false);

        // A JSON array of enum names, read back by loadFeatureUpgrades.
        putStringValue("CONF_KEY_FEATURE_UPGRADE_COMPLETED", JsonParserImpl.create().toJson(featureUpgrades), false);
        putBooleanInternal("CONF_KEY_MONTAGE_PLAYED", montagePlayed, false);

        // A JSON array of Labels.Origin names, read back by loadPendingLabelOrigins.
        putStringValue("CONF_KEY_PENDING_LABELS_ORIGIN_RESET", JsonParserImpl.create().toJson(pendingLabelsOriginReset), false);

        putBooleanInternal("SUBSCRIPTION_PREMIUM_ENABLED", subscriptionPremiumEnabled, false);
        putStringValue("SUBSCRIPTION_PREMIUM_TO", subscriptionPremiumTo, false);
        putStringValue("CURRENT_SUBSCRIPTION_NAME", currentSubscriptionName, false);

        putBooleanInternal("CONF_KEY_SMS_AUTOBACKUP_ENABLED", smsAutobackupEnabled, false);
        putBooleanInternal("CONF_KEY_CALLLOG_AUTOBACKUP_ENABLED", callLogAutobackupEnabled, false);
        putBooleanInternal("CONF_KEY_APPLIST_AUTOBACKUP_ENABLED", appListAutobackupEnabled, false);

        putBooleanInternal("CONF_KEY_IS_FIRST_INVITE_TO_FAMILY_SEND", firstInviteSent, false);

        putBooleanInternal("CONF_KEY_LOCK_SCREEN_BACKGROUND_WALLPAPER", lockScreenWallpaper, false);

        putBooleanInternal("CONF_KEY_FIRSTLOAD_DONE", firstLoadDone, false);

        putBooleanInternal("CONF_KEY_UPDATE_PROFILE_PICTURE", updateProfilePicture, false);
    }


    /**
     * Send messages to the Bus if some value has changed.
     */
    protected void sendChangeMessages() {

        // Each block posts one message and clears its own flag, so one notifyChanged can post
        // several messages, and each flagged change is posted once.
        if(customSyncUrlChanged) {
            ConfigurationChangeMessage msg = new ConfigurationChangeMessage();
            msg.setChangeType(ConfigurationChangeMessage.SYNC_URL_CHANGE_TYPE);
            Bus.post(msg);
            customSyncUrlChanged = false;
        }

        if (roamingChanged) {
            ConfigurationChangeMessage msg = new ConfigurationChangeMessage();
            msg.setChangeType(ConfigurationChangeMessage.ROAMING_CHANGE_TYPE);
            Bus.post(msg);
            roamingChanged = false;
        }

        if (bandwidthChanged) {
            ConfigurationChangeMessage msg = new ConfigurationChangeMessage();
            msg.setChangeType(ConfigurationChangeMessage.BANDWIDTH_CHANGE_TYPE);
            Bus.post(msg);
            bandwidthChanged = false;
        }

        if(settingsChanged) {
            ConfigurationChangeMessage msg = new ConfigurationChangeMessage();
            msg.setChangeType(ConfigurationChangeMessage.SETTINGS_CHANGE_TYPE);
            Bus.post(msg);
            settingsChanged = false;
        }

        if(setupChanged) {
            ConfigurationChangeMessage msg = new ConfigurationChangeMessage();
            msg.setChangeType(ConfigurationChangeMessage.SETUP_CHANGE_TYPE);
            Bus.post(msg);
            setupChanged = false;
        }

        // Follows the same post-and-clear pattern as the other flags.
        if(credChanged) {
            ConfigurationChangeMessage msg = new ConfigurationChangeMessage();
            msg.setChangeType(ConfigurationChangeMessage.CREDENTIALS_CHANGE_TYPE);
            Bus.post(msg);
            credChanged = false;
        }
    }

    private void applyPendingBandwidth() {
        // Passes false so analytics are updated only when the bandwidth value actually changed.
        applyBandwidthChangesIfNeeded(false);
    }

    public void applyBandwidthChangesIfNeeded(boolean ignoreFlag) {
        // Passing true forces the analytics update even when the status is unchanged.
        if (bandwidthChanged || ignoreFlag) {
            updateBandwidthAppInfo();
        }
    }

    private void updateBandwidthAppInfo(){
       int bandwidthSaverMode = getBandwidthSaverStatus();
        final AppInfoValue bandwidthSaverStatus;
        // 0 maps to off, 1 to Wi-Fi only and 2 to Wi-Fi for large items.
        switch (bandwidthSaverMode) {
            case 0:
                bandwidthSaverStatus = AppInfoValue.BANDWIDTH_SAVER_STATUS_OFF;
                break;
            case 1:
                bandwidthSaverStatus = AppInfoValue.BANDWIDTH_SAVER_STATUS_WIFI_ONLY;
                break;
            case 2:
                bandwidthSaverStatus = AppInfoValue.BANDWIDTH_SAVER_STATUS_WIFI_LARGE_ITEMS;
                break;
            default:
                // Any other value, negative or above 2, maps to no analytics value.
                bandwidthSaverStatus = null;
        }

        // An unmapped status leaves the existing analytics value untouched.
        if (bandwidthSaverStatus != null) {
            analyticsTracker.setAppInfo(AppInfoKey.BANDWIDTH_SAVER_STATUS, bandwidthSaverStatus);
        }
    }

    public final boolean isCustomizationEnabled() {
        return customization.isCustomizationEnabled();
    }

    /**
     * Get the access to the SyncmlDeviceConfig
     */
    public abstract SyncmlDeviceConfig getSyncConfiguration();

    /**
     * Builds an AuthManager
     */
    public AuthManager buildSyncConfig() {
        // Delegates to ConfigurationCredentialsProvider.getInstance with this configuration and
        // the customization. buildDeviceInfo and resetAccount go through here.
        return ConfigurationCredentialsProvider.getInstance(this, customization);
    }

    /**
     * Returns the cached store, creating it on first use.
     * @return A DeviceInfo reference
     */
    public DeviceInfo getStore() {
        // Creates the store only on first use; later calls return the cached instance.
        if (cachedStore == null) {
            cachedStore = createCacheStore();
        }
        return cachedStore;
    }

    /**
     * This method is implemented in order to return a DeviceInfo instance
     * @return the device info instance
     */
    protected abstract DeviceInfo createCacheStore();


    public float getDisplayDensity() {
        // Clamped at 1.0: a density of 0.75 returns 1.0, and 2.0 returns 2.0.
        return Math.max(context.getResources().getDisplayMetrics().density, 1.0f);
    }

    protected MessageBus getMessageBus() {
        // Kept as a protected method so subclasses can supply another bus.
        return MessageBus.getInstance();
    }

    protected String getAndroidId() {
        // Reads the platform's ANDROID_ID setting through the context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isAppReady() {
        return appReady;
    }

    public void setAppReady(boolean appReady) {
        this.appReady = appReady;
    }

    public long getAppInstallationTimestamp() {
        return appInstallationTimestamp;
    }

    public void setAppInstallationTimestamp(long appInstallationTimestamp) {
        this.appInstallationTimestamp = appInstallationTimestamp;
    }

    public void setAppInstallationTimestampIfUnset(long appInstallationTimestamp) {
        // 0 is the unset marker. A stored 0 takes the new value; any other stored value is kept.
        // Nothing is saved here.
        if (getAppInstallationTimestamp() == 0) {
            this.appInstallationTimestamp = appInstallationTimestamp;
        }
    }

    public List<Integer> getAutoUploadBucketIds() {
        // Returns the live list; changes made through it reach storage only at a later
        // notifyChanged.
        return autoUploadBucketIds;
    }

    public void setAutoUploadBucketIds(List<Integer> autoUploadBucketIds) {
        // Keeps the caller's list reference itself, so later changes the caller makes to that list
        // appear in the next persist. Raises settingsChanged and saves at once.
        this.autoUploadBucketIds = autoUploadBucketIds;
        settingsChanged = true;
        notifyChanged();
    }


    public void setFeatureUpgrade(EasyUpgradersController.FeatureUpgrade featureUpgrade, boolean active) {
        // HashSet add and remove make repeat calls harmless, but each call still saves.
        if(active) {
            featureUpgrades.add(featureUpgrade);
        } else {
            featureUpgrades.remove(featureUpgrade);
        }

        notifyChanged();
    }

    public boolean hasFeatureUpgrade(EasyUpgradersController.FeatureUpgrade featureUpgrade) {
        // After setDefaults this is true for every upgrade until setFeatureUpgrade removes one.
        return featureUpgrades.contains(featureUpgrade);
    }

    /**
     * Set if the subscription for premium is enabled
     */
    public void setSubscriptionPremiumEnabled(boolean subscriptionPremiumEnabled) {
        this.subscriptionPremiumEnabled = subscriptionPremiumEnabled;
    }

    /**
     * Set the date of the subscription for premium
     */
    public void setSubscriptionPremiumTo(String subscriptionPremiumTo) {
        this.subscriptionPremiumTo = subscriptionPremiumTo;
    }

    public HashSet<Labels.Origin> getPendingLabelsOriginReset() {
        // Returns the live set, so callers that remove entries directly skip the save done by
        // removePendingLabelOrigin.
        return pendingLabelsOriginReset;
    }

    public void removePendingLabelOrigin(Labels.Origin origin) {
        // Saves even when the origin was not in the set.
        pendingLabelsOriginReset.remove(origin);

        notifyChanged();
    }

    public boolean isSmsAutobackupEnabled() {
        return smsAutobackupEnabled;
    }

    public void setSmsAutobackupEnabled(boolean smsAutobackupEnabled) {
        // The autobackup and wallpaper setters below only assign; a later notifyChanged stores
        // them.
        this.smsAutobackupEnabled = smsAutobackupEnabled;
    }

    public boolean isCallLogAutobackupEnabled() {
        return callLogAutobackupEnabled;
    }
    public void setCallLogAutobackupEnabled(boolean callLogAutobackupEnabled) {
        this.callLogAutobackupEnabled = callLogAutobackupEnabled;
    }

    public void setFirstInviteSent(boolean firstInviteSent) {
        this.firstInviteSent = firstInviteSent;
    }


    public boolean isAppListAutobackupEnabled() {
        return appListAutobackupEnabled;
    }
    public void setAppListAutobackupEnabled(boolean appListAutobackupEnabled) {
        this.appListAutobackupEnabled = appListAutobackupEnabled;
    }

    public boolean isLockScreenWallpaper() {
        return lockScreenWallpaper;
    }
    public void setLockScreenWallpaper(boolean lockScreenWallpaper) {
        this.lockScreenWallpaper = lockScreenWallpaper;
    }

    public boolean isUpdateProfilePicture() {
        return updateProfilePicture;
    }

    public void setUpdateProfilePicture(boolean updateProfilePicture) {
        this.updateProfilePicture = updateProfilePicture;
    }

    /**
     * Set when a logout was forced (for instance by the server); cleared by the logout handler.
     */
    public boolean isForcedLogoutPending() {
        // Read straight from the store by key, not from a field, so it needs no notifyChanged to
        // be stored.
        return getBooleanValue("CONF_KEY_FORCED_LOGOUT_PENDING", false);
    }

    public void setForcedLogoutPending(boolean pending) {
        // Written directly with persist true.
        putBoolean("CONF_KEY_FORCED_LOGOUT_PENDING", pending);
    }

    /**
     * Authenticated means no credentials check is pending.
     */
    public void setAuthenticated(boolean authenticated) {
        // setAuthenticated(true) clears credCheckPending and raises setupChanged when that changes
        // the value; the SETUP message waits for notifyChanged.
        setCredCheckPending(!authenticated);
    }

    public boolean isAccountCreated() {
        // True exactly when no credentials check is pending.
        return !isCredCheckPending();
    }

    /**
     * Errors of the last session's authentication (HTTP 401, 403 and deleted user).
     */
    public boolean isInvalidCredentialsError() {
        // These error flags are read from the store by key; none of them is held in a field.
        return getBooleanValue("CONF_KEY_INVALID_CREDENTIALS_ERROR", false);
    }

    public boolean isUserDisabledError() {
        return getBooleanValue("CONF_KEY_USER_DISABLED_ERROR", false);
    }

    public boolean isUserDeletedError() {
        return getBooleanValue("CONF_KEY_USER_DELETED_ERROR", false);
    }

    /**
     * Resets the stored credentials and marks the credentials check pending again.
     */
    public void resetAccount() {
        // Logs out through the credentials provider first, then marks the check pending;
        // notifyChanged saves and posts SETUP_CHANGE_TYPE when the flag flipped.
        buildSyncConfig().logout();
        setCredCheckPending(true);
        notifyChanged();
    }

    public boolean isMultipleAccountsSupported() {
        // Falls back to false when the key is missing.
        return getBooleanValue("CONF_KEY_MULTIPLE_ACCOUNTS_SUPPORTED", false);
    }

    public boolean isAutoUploadEnabled() {
        return getBooleanValue("CONF_KEY_AUTO_UPLOAD_ENABLED", false);
    }

    public void setAutoUploadEnabled(boolean enabled) {
        // The direct-key setters write with persist true and do not call notifyChanged.
        putBoolean("CONF_KEY_AUTO_UPLOAD_ENABLED", enabled);
    }

    public void setFamilyInviteEnabled(boolean enabled) {
        putBoolean("CONF_KEY_FAMILY_INVITE_ENABLED", enabled);
    }

    public boolean isMontageHintDismissed() {
        return getBooleanValue("CONF_KEY_MONTAGE_HINT_DISMISSED", false);
    }

    public boolean isSecureStuffNotificationEnabled() {
        // Falls back to true when the key is missing, unlike the other direct-key flags, which
        // fall back to false.
        return getBooleanValue("CONF_KEY_SECURE_STUFF_NOTIFICATION_ENABLED", true);
    }

    public void setSecureStuffNotificationEnabled(boolean enabled) {
        putBoolean("CONF_KEY_SECURE_STUFF_NOTIFICATION_ENABLED", enabled);
    }

    public boolean isAlveLinDisabled() {
        return getBooleanValue("CONF_KEY_ALVELIN_DISABLED", false);
    }

    public boolean areFeatureHintsEnabled() {
        return getBooleanValue("CONF_KEY_FEATURE_HINTS_ENABLED", false);
    }

    public boolean isPuzzleNotificationDismissed() {
        return getBooleanValue("CONF_KEY_PUZZLE_NOTIFICATION_DISMISSED", false);
    }

    /**
     * Completes once the configuration is loaded (loading it if that has not happened yet).
     */
    public Completable waitUntilLoaded() {
        // The load runs on whichever thread subscribes and does nothing when already loaded. The
        // boolean returned by loadConfiguration is dropped.
        return Completable.fromAction(this::loadConfiguration);
    }

    public void saveFaceFeatureInfo(com.gallavio.dal.FaceFeatureRepository.FaceFeatureInfo info) {
        // Consent goes through persist false, like persistValues, while the displayed-question
        // flag uses putBoolean with persist true. Neither write calls saveToStorage.
        putBooleanInternal("CONF_KEY_FACE_CONSENT_GIVEN", info.isFaceConsentBeenGiven(), false);
        putBoolean("CONF_KEY_FACE_QUESTION_DISPLAYED", info.isDisplayedQuestion());
    }

    /**
     * Bus message notifying configuration changes to subscribers.
     */
    public static class ConfigurationChangeMessage extends BusMessage {

        /**
         * Values placed in changeType. All come from sendChangeMessages except SOURCE_CHANGE_TYPE,
         * which notifySourceChanged uses.
         */
        public static final int SYNC_URL_CHANGE_TYPE = 0;
        public static final int SETUP_CHANGE_TYPE = 1;
        public static final int CREDENTIALS_CHANGE_TYPE = 2;
        public static final int SETTINGS_CHANGE_TYPE = 3;
        public static final int SOURCE_CHANGE_TYPE = 4;
        public static final int ROAMING_CHANGE_TYPE = 5;
        public static final int BANDWIDTH_CHANGE_TYPE = 6;

        private int changeType;
        /**
         * Set only for SOURCE_CHANGE_TYPE messages; the other types leave it null.
         */
        private SyncSource source;

        public int getChangeType() {
            return changeType;
        }

        public void setSource(SyncSource source) {
            this.source = source;
        }

        public SyncSource getSource() {
            return source;
        }

        public void setChangeType(int changeType) {
            this.changeType = changeType;
        }
    }

    /**
     * Success callback for the asynchronous save in notifyChanged; errors go to RxUtils.logError
     * instead.
     */
    private static void doNothing() throws Throwable {}

    /**
     * Whether the device's free space is at or above the critical threshold of the customization.
     */
    public boolean hasEnoughFreeSpace() {
        // Delegates to the space saver controller from app.dialog.PlatformLocator and inverts its
        // low-space answer.
        return !app.dialog.PlatformLocator.getSpaceSaverController().isDeviceLowOnSpace();
    }
}
