/*
 * Central holder of the app's core objects. The constructor stores the injected configuration,
 * customization, stores and handlers, and builds a DialogHelper, a NotificationController (kept in
 * the inherited appender field) and a BandwidthSaverController from them. Other objects are either
 * attached later through setters or built lazily on first get and then cached, so getters backed
 * by setters return null until the matching setter runs. getInstance creates nothing; it asks
 * PlatformLocator for the controller. The refresh trigger and sync controller capture the screen
 * handler and navigator when first built, so those setters must run before the first
 * getRefreshTrigger or getSyncController call.
 */
package com.gallavio.client.controller;

import android.util.LruCache;

import app.account.AccountQuotaHandler;
import app.account.SubscriptionHandler;
import app.account.UserRoleChecker;
import app.dialog.PlatformLocator;
import app.display.ScreenNavigator;
import app.download.PendingDownloadStore;
import app.dropped.ExternalServiceRepository;
import app.jalrinix.RemoteJalriNixStore;
import app.localization.MessageResolver;
import app.logout.LogoutHandler;
import app.plugins.SourceManager;
import app.store.BaseStore;
import app.store.StoreWrapper;
import app.sysinfo2.SystemInformationRepository;

import com.gallavio.android.UriResolver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.Handler2;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.profile.ProfileFieldsProvider;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.room.AppDatabase;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.BitmapCache;
import com.gallavio.util.DiskBitmapCache;
import com.gallavio.util.MediaFileManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the core of the application.
 * It holds a reference to the other core objects Configuration, Customization and Source manager.
 *
 */
public class Controller extends AppLogger {

    /**
     * Static, so one map is shared by every Controller instance; created on the first
     * getGlobalProperties call.
     */
    private static Map<GlobalProperty, String> globalProperties;

    protected ExternalServiceRepository mediaController;

    protected MessageResolver storage;

    private final UriResolver appSettings;

    protected LogoutHandler playbackListener;

    protected MediaFileManager messageHelper;

    private ImportStatusTracker eventListener;

    private final WatchFolderHandler sourceFactory;

    private final PendingUploadRepository uploadService;

    private final PendingDownloadStore eventBus;

    private final BaseStore cryptoProvider;

    protected final Configuration configuration;
    protected Customization customization;
    protected final SourceManager taskQueue;
    protected Handler2 sourceManager2;

    protected final DialogHelper networkState;

    protected ScreenNavigator connectionProvider;

    private SystemInformationRepository accountInfo;

    private ProfileHelper profileHelper;

    protected BandwidthSaverController bandwidthSaver;

    private GracePeriodHandler syncController;

    /**
     * Stays null until setProfileInfo runs; getProfileInfo returns it as is.
     */
    private ProfileFieldsProvider profileInfo = null;

    private AccountQuotaHandler screenHandler;

    protected RefreshTrigger refreshTrigger;

    private UserRoleChecker navigator;

    private DiskBitmapCache settingsHolder;

    /**
     * Created on the first getImageCache call and reused afterwards.
     */
    private LruCache<String, Object> imageCache;

    protected Labels labels;

    protected RemoteTerminateServiceConfig messageFactory;

    private ControllerState controllerState;

    private final Set<Long> faceTooltipItemIds = new HashSet<>();

    protected final SkipWelcomeScreenCustomization skipWelcomeScreenCustomization;

    /**
     * Construct the controller and all holding objects:
     *
     * <ul>
     *   <li> {@link DialogHelper}
     *   <li> {@link NotificationController}
     *   <li> {@link BandwidthSaverController} handle the roaming policy management
     * </ul>
     *
     * @param configuration {@link Configuration} object
     * @param customization {@link Customization} object
     * @param skipWelcomeScreenCustomization {@link SkipWelcomeScreenCustomization} object
     * @param storage {@link MessageResolver} object
     */
    public Controller(Configuration configuration, Customization customization,
            SkipWelcomeScreenCustomization skipWelcomeScreenCustomization,
            MessageResolver storage, SourceManager taskQueue,
            ScreenNavigator connectionProvider, Handler2 sourceManager2,
            WatchFolderHandler sourceFactory, PendingUploadRepository uploadService, PendingDownloadStore eventBus,
            BaseStore cryptoProvider, UriResolver appSettings, RemoteTerminateServiceConfig messageFactory) {
        this.configuration = configuration;
        this.customization = customization;
        this.skipWelcomeScreenCustomization = skipWelcomeScreenCustomization;
        this.messageFactory = messageFactory;
        this.storage = storage;
        this.taskQueue = taskQueue;
        this.connectionProvider = connectionProvider;
        this.sourceManager2 = sourceManager2;
        this.sourceFactory = sourceFactory;
        this.uploadService = uploadService;
        this.eventBus = eventBus;
        this.cryptoProvider = cryptoProvider;
        this.appSettings = appSettings;
        networkState = new DialogHelper(connectionProvider, this);

        // The store handed to the notification controller wraps the same BaseStore that getPlugin
        // returns.
        RemoteJalriNixStore jalriNixStore =
                new RemoteJalriNixStore(new StoreWrapper(cryptoProvider));

        // appender is inherited from AppLogger; getNotificationController returns this same
        // object, and createSyncController passes it to the grace period handler.
        appender = new NotificationController(connectionProvider, storage, jalriNixStore);
        bandwidthSaver = new BandwidthSaverController(configuration, customization, storage);
    }

    /**
     * The first call creates an empty HashMap; later calls return that same mutable map, so a
     * value written by one caller is seen by all.
     */
    public static Map<GlobalProperty, String> getGlobalProperties () {
        if(globalProperties == null) {
            globalProperties = new HashMap<>();
        }
        return globalProperties;
    }

    /**
     * Does not construct a controller; returns whichever one PlatformLocator holds.
     */
    public static Controller getInstance() {
        return PlatformLocator.getController();
    }

    public PendingDownloadStore getEventBus() {
        return eventBus;
    }

    public PendingUploadRepository getUploadService() {
        return uploadService;
    }

    public ProfileFieldsProvider getProfileInfo() {
        return profileInfo;
    }

    public ProfileHelper getProfileHelper() {
        return profileHelper;
    }

    /**
     * Built once through the overridable createRefreshTrigger; later calls return the cached
     * trigger even if setScreenHandler is called afterwards.
     */
    public RefreshTrigger getRefreshTrigger() {
        if(refreshTrigger == null) {
            refreshTrigger = createRefreshTrigger();
        }
        return refreshTrigger;
    }

    public SourceManager getTaskQueue() {
        return taskQueue;
    }

    public ImportStatusTracker getEventListener() {
        return eventListener;
    }

    public SkipWelcomeScreenCustomization getSkipWelcomeScreenCustomization() {
        return skipWelcomeScreenCustomization;
    }

    /**
     * Exposes the BaseStore passed to the constructor as cryptoProvider.
     */
    public BaseStore getPlugin() {
        return cryptoProvider;
    }

    public RemoteTerminateServiceConfig getMessageFactory() {
        return messageFactory;
    }

    public SystemInformationRepository getAccountInfo() {
        return accountInfo;
    }

    public WatchFolderHandler getSourceFactory() {
        return sourceFactory;
    }

    /**
     * Must run before the first getRefreshTrigger call, because the trigger receives the screen
     * handler only when it is built.
     */
    public void setScreenHandler(AccountQuotaHandler screenHandler) {
        this.screenHandler = screenHandler;
    }

    public void setMediaController(ExternalServiceRepository mediaController) {
        this.mediaController = mediaController;
    }

    public void setPlaybackListener(LogoutHandler playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void setProfileInfo(ProfileFieldsProvider profileInfo) {
        this.profileInfo = profileInfo;
    }

    public void setProfileHelper(ProfileHelper helper) {
        this.profileHelper = helper;
    }

    /**
     * Must run before the first getSyncController call, because the grace period handler receives
     * the navigator only when it is created.
     */
    public void setNavigator(UserRoleChecker mediaController) {
        this.navigator = mediaController;
    }

    public void setEventListener(ImportStatusTracker listener) {
        this.eventListener = listener;
    }

    public void setAccountInfo(SystemInformationRepository accountInfo) {
        this.accountInfo = accountInfo;
    }

    protected Labels createLabels () {
        return new Labels();
    }

    /**
     * Overridable; the default takes the formatter from PlatformLocator.
     */
    protected MediaFileManager createMessageHelper() {
        return PlatformLocator.getFormatter();
    }

    /**
     * Receives the appender, configuration, storage, a new SubscriptionHandler over the same
     * configuration, and whatever navigator is set at this moment.
     */
    private GracePeriodHandler createSyncController() {
        return new GracePeriodHandler(appender, configuration, storage, new SubscriptionHandler(configuration), navigator);
    }

    /**
     * Calling getSyncController here means building the trigger also builds and caches the sync
     * controller if it does not exist yet; PlansRepository.create() is called once per trigger
     * build.
     */
    protected RefreshTrigger createRefreshTrigger() {
        return new RefreshTrigger(this, getScreenHandler(), getSyncController(), PlansRepository.create());
    }

    public AccountQuotaHandler getScreenHandler() {
        return screenHandler;
    }

    public BandwidthSaverController getBandwidthSaver() {
        return bandwidthSaver;
    }

    /**
     * The notification controller built by the constructor (the inherited appender).
     */
    public NotificationController getNotificationController() {
        return appender;
    }

    /**
     * Android's LruCache counts each entry as 1 unless sizeOf is overridden, which this plain
     * instance does not do, so 2048 * 2048 = 4,194,304 is a limit on entries, not bytes; past it
     * the least recently used entries are evicted.
     */
    public LruCache<String, Object> getImageCache() {
        if(imageCache == null) {
            imageCache = new LruCache<String, Object>(2048 * 2048);
        }
        return imageCache;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Handler2 getSourceManager2() {
        return sourceManager2;
    }

    public UriResolver getAppSettings() {
        return appSettings;
    }

    /**
     * Requires setAccountInfo to have run; when nothing is cached a fresh SystemInformation is
     * returned, so callers never get null.
     */
    public SystemInformation getSystemInformation() {

        SystemInformation information = getAccountInfo().findCached().orElse(null);

        if (information == null) {
            information = new SystemInformation();
        }
        return information;
    }

    public Customization getCustomization() {
        return customization;
    }

    public DialogHelper getConnectionManager() {
        return networkState;
    }

    /**
     * Built once from the configuration's context and cached; callers see it only as a
     * BitmapCache.
     */
    public BitmapCache getSettingsHolder() {
        if(settingsHolder == null) {
            settingsHolder = new DiskBitmapCache(configuration.getContext());
        }
        return settingsHolder;
    }

    /**
     * The app's Room database, bound to the configuration's context.
     */
    public AppDatabase getDatabase() {
        // Not cached in this class; each call goes through AppDatabase.getInstance.
        return AppDatabase.getInstance(configuration.getContext());
    }

    public ScreenNavigator getConnectionProvider() {
        return connectionProvider;
    }

    public ExternalServiceRepository getMediaController() {
        return mediaController;
    }

    /**
     * Cached after the first build, so later setNavigator calls do not reach the existing handler.
     */
    public GracePeriodHandler getSyncController() {
        if(syncController == null) {
            syncController = createSyncController();
        }
        return syncController;
    }

    /**
     * Built once through the overridable createLabels, then the cached object is returned.
     */
    public Labels getLabels() {
        if(labels == null) {
            labels = createLabels();
        }
        return labels;
    }

    /**
     * Created on first call; holds the label sync manager and the ids of the selected items.
     */
    public ControllerState getControllerState() {
        if (controllerState == null) {
            controllerState = new ControllerState();
        }
        return controllerState;
    }

    /**
     * Ids of the items whose face tooltip was shown, so that it shows at most once per item while
     * the controller lives.
     */
    public Set<Long> getFaceTooltipItemIds() {
        return faceTooltipItemIds;
    }

    public MessageResolver getStorage() {
        return storage;
    }

    public LogoutHandler getPlaybackListener() {
        return playbackListener;
    }

    /**
     * Built once through the overridable createMessageHelper, then the cached object is returned.
     */
    public MediaFileManager getMessageHelper() {
        if(messageHelper == null) {
            messageHelper = createMessageHelper();
        }
        return messageHelper;
    }

    /**
     * The shared state lives with the app's initializer, which builds it with the controller.
     */
    public com.gallavio.android.SharedState getSharedState() {
        return com.gallavio.android.AppInitializer.getInstance().getSharedState();
    }

    /**
     * Constants only; no values or behaviour are attached to them here.
     */
    public enum ScreenID {
        UNDEFINED_SCREEN_ID, SPLASH_SCREEN_ID, LOGIN_SCREEN_ID, SIGNUP_SCREEN_ID, EMAIL_REQUEST_SCREEN_ID,
        HOME_SCREEN_ID, SETTINGS_SCREEN_ID, ABOUT_SCREEN_ID, OPEN_ITEM_SCREEN_ID, ALL_SOURCES_RESUME_SCREEN_ID,
        NOTIFICATION_SCREEN_ID, SERVICE_AUTHENTICATOR_SCREEN_ID, DEV_SETTINGS_SCREEN_ID, ONBOARDING_SCREEN_ID,
        ACCOUNT_SETTINGS_SCREEN_ID, CHOOSE_SUBSCRIPTION_SCREEN_ID, LABEL_PICKER_SCREEN_ID, SAVE_TO_SCREEN_ID,
        RECEIVE_SHARE_SCREEN_ID, OAUTH2_WEBVIEW_SCREEN_ID, TRACK_PLAYBACK_QUESTION_SCREEN_ID, TERMS_OF_SERVICE_SCREEN_ID,
        DEBUG_TOOL_ID, ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID, WEB_VIEW_SCREEN_ID, SERVICE_SETTINGS_SCREEN_ID,
        SERVICE_VIEW_CONNECTION_SCREEN_ID, WEBVIEW_ERROR_SCREEN_ID, MY_CONNECTIONS_SCREEN_ID, INVITE_FAMILY_MEMBERS_SCREEN_ID,
        INTRODUCE_YOURSELF_SCREEN_ID, BASIC_EDIT_PROFILE_SCREEN_ID, PICK_ITEMS_FROM_SOURCE_SCREEN_ID, GET_CONTENT_FROM_SCREEN_ID,
        EXPAND_PHONE_SCREEN_ID, WATCHFOLDER_SELECTION_SCREEN_ID, SOURCE_FILTERED_VIEW_SCREEN_ID, CONTACTS_SCREEN_ID,
        SEARCH_SCREEN_ID, RESET_SCREEN_ID, LABELS_SCREEN, OPEN_COLLECTION_SCREEN_ID, CONFIGURATION_SCREEN_ID,
        COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID, COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID, ALBUM_COLLECTION_SCREEN_ID,
        SET_COLLECTION_SCREEN_ID, JOIN_ALBUM_COLLECTION_SCREEN_ID, JOIN_SET_COLLECTION_SCREEN_ID,
        MONTAGE_SCREEN_ID, LABEL_MEMBERS_SCREEN_ID, SHARED_ALBUMS_SCREEN_ID, SHARED_SETS_SCREEN_ID,
        PIC_OF_THE_DAY_PREVIEW_SCREEN_ID, SMS_BACKUP_SCREEN, CALL_LOG_BACKUP_SCREEN, APP_LIST_BACKUP_SCREEN,
        FAMILY_INVITATION_INTERMEDIATE_SCREEN, PROMOTED_PLAN_SCREEN_ID, MOBILECONNECT_LOGIN_SCREEN,
        PRIVACY_WEBVIEW, APP_LIST_RESTORE_SCREEN, DOCS_SCREEN, MUSIC_SCREEN, SEARCH_SCREEN_GALLERY_ID,
        SEARCH_SCREEN_FILES_ID, FOLDERS_SEARCH_SCREEN, FOLDERS_PICKER, FAMILY_SCREEN, FOLDER_LINKS_SCREEN_ID,
        FOLDER_SCREEN_ID, POTD_PREVIEW_SCREEN_ID, TV_PANEL_SCREEN_ID, PUZZLE_SCREEN_ID,
        MARKETING_FRAMES_SCREEN_ID, SELECT_DEVICE_BACKUP_SCREEN_ID, SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID,
        PREMIUM_FEATURE_HOOK_UPGRADE_SCREEN_ID, SHARE_APP_SCREEN_ID, LABEL_SECURE_LINK_SCREEN, MEDIA_ITEMS_SECURE_LINK_SCREEN,
        CLOUD_STATUS_SCREEN

    }

    /**
     * Keys of the shared map returned by getGlobalProperties.
     */
    public enum GlobalProperty {
        PENDING_FAMILY_INVITE_TOKEN,
        JOIN_LABEL_SHOW_SHARED,
        JOIN_LABEL_TOKEN,
        JOIN_LABEL_NAME,
        JOIN_LABEL_SOURCE_TYPES,
        CLOSE_MAIN_SCREEN_ON_RESUME,
        SHOW_EDIT_PICTURE_JITT,
        ACTION_URI
    }
}
