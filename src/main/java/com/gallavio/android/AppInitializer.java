/*
 * Builds the app's core objects once per process and keeps them in one lazily created instance.
 * getInstance and fromContext both go through createInstance, which runs init under a static lock.
 * init first calls initCore, which sets up logging, storage, settings, sources and the Controller
 * in a fixed order. It then starts observers, coordinators, transfer triggers and notifiers, and
 * posts the background scheduling steps of runInit to the main-thread scheduler. preInit must be
 * called with a context before getInstance, and the getters hand the built objects to the rest of
 * the app.
 */
package com.gallavio.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.FamilyMembersFragment;
import com.gallavio.android.activities.view.AndroidDocsFamilyView;
import com.gallavio.android.activities.view.AndroidGalleryFamilyView;
import com.gallavio.android.mediatype.audio.AudioMediaType;
import com.gallavio.android.mediatype.file.FileThumbnailViewFactory;
import com.gallavio.android.mediatype.picture.PictureMediaType;
import com.gallavio.android.mediatype.video.VideoMediaType;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.media.MediaSource;
import com.gallavio.android.work.devicestorage.DeviceStorageWorker;
import com.gallavio.android.work.jalrinix.JalriNixWorker;
import com.gallavio.android.work.lockscreen.LockScreenWorker;
import com.gallavio.android.work.media.transfer.TransferNetworkWakeUp;
import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.android.work.puzzle.PuzzleNotificationWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HttpErrorNotifier;
import com.gallavio.client.controller.ImportStatusTracker;
import com.gallavio.client.controller.RemoteTerminateServiceConfig;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.controller.StatusListener;
import com.gallavio.client.engine.FamilyChangeHandler;
import com.gallavio.client.engine.IllicitItemMessage;
import com.gallavio.client.engine.IllicitItemMessageHandler;
import com.gallavio.client.engine.InfectedItemMessage;
import com.gallavio.client.engine.InfectedItemMessageHandler;
import com.gallavio.client.source.LabelMembershipListener;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.dal.profile.ProfileFieldsRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.CompositeLogger;
import com.gallavio.util.FileConnection;
import com.gallavio.util.FileLogWriter;
import com.gallavio.util.Logger;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Sha256Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.swrve.sdk.SwrveSDK;

import app.account.AccountQuotaHandler;
import app.account.QuotaNotifier;
import app.sysinfo2.CachedSystemInformationRepository;
import analytics.AnalyticsManager;
import app.dropped.ExternalServiceRepository;
import app.bus.Bus;
import app.contacts.sync.ContactsSyncManager;
import coordinator.SessionCoordinator;
import coordinator.StartupCoordinator;
import app.download.PendingDownloadStore;
import emailvalidation.EmailValidationPrompt;
import app.transfer.view.TransferEngines;
import app.factory.ServiceProvider;
import app.family.FamilyPlugin;
import io.reactivex.rxjava3.core.Completable;
import app.localization.MessageResolver;
import app.logout.InvalidCredentialsLogout;
import app.logout.LogoutHandler;
import media.plugin.MediaTypePluginManager;
import app.network2.NetworkStatusObserver;
import app.transfer.notification.TransferNotifier;
import app.transfer.notification.UploadNotificationManager;
import app.dialog.PlatformEnvironment;
import app.dialog.PlatformLocator;
import app.plugins.SourceManager;
import data.profile.ProfileRepository;
import data.profile.ProfileRepositoryImpl;
import app.network.ProviderFactory;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.snapshot.SnapshotBackupScheduler;
import app.source.AndroidSourcePluginFactory;
import app.store.SharedPrefsStore;
import app.sysinfo.SystemInformationService;
import app.sysinfo.SystemInformationServiceImpl;
import app.syvebex.SyveBexApi;
import terms.TermsAcceptancePrompt;
import app.transfer3.TransferFactory;
import transfer.TransferTrigger;
import app.troubleshooting.TroubleshootingNotifier;
import app.watchfolder.WatchFolderSyncSource;

import java.io.IOException;

/**
 * Creates and holds the objects the controller depends on.
 */
public class AppInitializer {

    private static final String TAG_LOG = "AppInitializer";
    private static final String LOG_FILE_NAME = "synclog.txt";
    /**
     * Cap passed to FileLogWriter.setMaxSize: 2 * 1024 * 1024 = 2,097,152.
     */
    private static final Long maxLogSize = 2 * 1024 * 1024L;

    /**
     * Single instance, created and replaced only inside createInstance under lock; isInitialized
     * reads it without the lock.
     */
    private static AppInitializer instance = null;
    private static final Object lock = new Object();

    /**
     * Created lazily by acquireWifiLock and then reused, so this instance holds at most one lock
     * object.
     */
    private WifiManager.WifiLock wifiLock = null;

    private AndroidDisplayManager mainConfig;

    private AndroidConfiguration settings;

    private Controller controller;

    private AndroidCustomization storage;

    private AndroidLocalization localization;

    private SourceManager sourceManager;

    private WatchFolderHandler folderStore;

    private MediaSource mediaSource;

    private SharedState sharedState;

    private SyncLock serviceHolder;

    private LabelMembershipListener familyModel;
    // The bus holds its handlers weakly: the illicit items' and the family changes' handlers are kept here.
    private IllicitItemMessageHandler illicitItemHandler;
    private FamilyChangeHandler familyChangeHandler;

    /**
     * The triggers are kept in fields after startMonitoring, so they stay referenced for the life
     * of this instance.
     */
    private TransferTrigger uploadTask;
    private TransferTrigger downloadTask;

    /**
     * Watches the log directory; its listener closes the file writer built in initLogging.
     */
    private FileCreateObserver logWatcher;

    private SharedPrefsStore dataCache;

    /**
     * Set partway through init, so a second init call on the same instance returns at once;
     * isInitialized reports it.
     */
    private boolean initialized = false;

    private AppInitializer() {}

    /**
     * Set by preInit. getInstance refuses to run until it is non-null, and helpers such as
     * setCrashlyticsUser, initSwrve and registerBusMessages read it instead of a passed context.
     */
    private static Context appContext;

    public static void preInit(Context context) {
        // Stores the application context rather than the caller's context, so an activity passed
        // here is not held by the static field.
        AppInitializer.appContext = context.getApplicationContext();
    }

    public static AppInitializer getInstance() {
        if (appContext == null) {
            throw new IllegalStateException("null context, call preInit with valid application context first");
        }
        return createInstance(appContext);
    }
    @Deprecated
    public static AppInitializer fromContext(Context context) {
        // Unlike getInstance, this accepts any context; createInstance calls preInit with it when
        // no context was stored yet.
        return createInstance(context);
    }

    /**
     * All creation runs under the static lock, so concurrent callers get the same instance.
     * instance is assigned before init runs, and Java monitors are reentrant. A call on the same
     * thread while init is still building therefore finds an instance whose getController is null.
     * That case, like an earlier init that left the controller unset, logs an error and builds a
     * fresh instance.
     */
    private static AppInitializer createInstance(Context context) {
        synchronized (lock) {
            if (AppInitializer.appContext == null) {
                preInit(context);
            }
            if (instance == null) {
                instance = new AppInitializer();
                instance.init(context);
            } else if (instance.getController() == null) {
                Logger.errorWith(TAG_LOG,AppInitializer::controllerCreationMessage);
                instance = new AppInitializer();
                instance.init(context);
            }
        }
        return instance;
    }

    /**
     * initCore must run first, because the logger level, the wifi lock check and every later step
     * read the settings, storage and controller it creates.
     */
    private synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        if (context == null) {
            FirebaseCrashlytics.getInstance().recordException(
                    new IllegalStateException("AppInitializer#init invoked with null context")
            );
            // Without a context nothing here can be built, so the failure is recorded to
            // Crashlytics and then the process kills itself.
            Process.killProcess(Process.myPid());
            return;
        }

        // The core objects only get the application context
        final Context applicationContext = context.getApplicationContext();

        initCore(applicationContext);

        serviceHolder = new SyncLock();

        // Set the logger level from settings
        Logger.setLevel(settings.getLogLevel());

        // Set the transfer provider
        TransferFactory.getInstance().setProvider(new app.provider.ProviderFactory());

        // The wifi lock is taken only when settings enable bandwidth saver. It is held across the
        // upgrades and the label listener setup below, then released straight after them.
        acquireWifiLockIfNeeded(applicationContext);

        // The flag is set before the remaining steps, so isInitialized already returns true while
        // upgrades, coordinators and transfer triggers are still being started.
        initialized = true;
        EasyUpgradersController.runAllUpgrades();
        familyModel = new LabelMembershipListener();
        // familyModel is kept in a field so the listener added to the labels table stays reachable
        // from this instance.
        controller.getLabels().getTable().addListener(familyModel);

        releaseWifiLock();

        NetworkStatusObserver.getInstance().start(applicationContext);
        StartupCoordinator startupCoordinator = StartupCoordinator.getInstance();
        startupCoordinator.start();
        SessionCoordinator paybackSubscriptionCoordinator = SessionCoordinator.getInstance();
        paybackSubscriptionCoordinator.start();
        AccountQuotaHandler quotaHandler = ServiceProvider.createTokenManager();
        QuotaNotifier.getInstance().publishQuota(quotaHandler.getLocalQuota());

        // Upload and download triggers are built the same way. Each gets its worker's enqueue
        // action and the network listener from TransferNetworkWakeUp, and each begins monitoring
        // as soon as it is created.
        uploadTask = TransferEngines.createUploadTrigger(context, UploadWorker.createEnqueueAction(context), TransferNetworkWakeUp.networkListener());
        uploadTask.startMonitoring();
        downloadTask = TransferEngines.createDownloadTrigger(context, DownloadWorker.createEnqueueAction(context), TransferNetworkWakeUp.networkListener());
        downloadTask.startMonitoring();

        // The returned subscriptions are dropped; these calls create or fetch the notifier
        // singletons using settings and mainConfig.
        UploadNotificationManager.getInstance(context, settings, mainConfig).getSubscription();
        TransferNotifier.getInstance(context, settings, mainConfig).getSubscription();

        // Needs storage, settings, localization and the controller that initCore created.
        initAnalytics(context);

        // The background steps in runInit are wrapped in a Completable on the main-thread scheduler.
        // Their failures go only to RxUtils.logError, so they never abort or delay the rest of
        // init.
        Completable.fromAction(() -> runInit(applicationContext))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(RxUtils.emptyAction, RxUtils.logError);
        // These steps run right after the background work is posted, without waiting for it to
        // finish.
        TroubleshootingNotifier.getInstance().start(applicationContext);
        setCrashlyticsUser();
        // Swrve is identified only when storage has an app id and Swrve is enabled; otherwise the
        // SDK is not called.
        if (storage.isSwrveAppIdSet() && storage.isSwrveEnabled()) {
            initSwrve();
        }

        NotificationUtilsSingleton.INSTANCE.getSingletonUtils().refreshNotificationStatus(context);

        // If appInstallationTimestamp was not already set, set its value as the current timestamp
        Controller.getInstance().getConfiguration().setAppInstallationTimestampIfUnset(System.currentTimeMillis());

    }

    /**
     * The user id is SHA-256 hashed to hex before it reaches Crashlytics, so crash reports carry a
     * stable hash instead of the raw id. Any failure, in the profile lookup or the hashing, is
     * logged and ignored.
     */
    private void setCrashlyticsUser() {
        try {
            final String userId = ServiceProvider.createProfileHelper(appContext).getUserId();
            final String userHashId = Sha256Utils.sha256Hex(userId);
            FirebaseCrashlytics.getInstance().setUserId(userHashId);
        } catch (Exception e) {
            com.gallavio.util.Logger.errorWith(TAG_LOG,AppInitializer::crashlyticsUserErrorMessage);
        }

    }

    /**
     * identify reports back through the callbacks, which only log. An exception thrown while
     * starting the call is caught and logged.
     */
    private void initSwrve() {
        try {
            com.gallavio.util.Logger.info(TAG_LOG,AppInitializer::swrveInitMessage);
            String userId = ServiceProvider.createProfileHelper(appContext).getUserId();
            SwrveSDK.identify(userId, new com.swrve.sdk.SwrveIdentityResponse() {
                @Override
                public void onSuccess(String status, String swrveId) {
                    com.gallavio.util.Logger.info(TAG_LOG,AppInitializer::successMessage);
                }

                @Override
                public void onError(int i, String s) {
                    com.gallavio.util.Logger.errorWith(TAG_LOG,() -> failureMessage(s));
                }
            });
        } catch (Exception e) {
            com.gallavio.util.Logger.errorWith(TAG_LOG,AppInitializer::swrveFailedMessage);
        }
    }

    /**
     * Auto import starts only with pictures and videos access, and the app controller gets
     * onLoaded and then onLoading, in that order. Without access the step is skipped with an info
     * log and is not retried here.
     */
    private void initAutoImport(Context context) {
        final Permissions.PermissionChecker checker = Permissions.PermissionChecker.create(context);
        if (checker.hasPicturesAndVideosAccess()) {
            StatusListener listener = PlatformLocator.getAppController();
            listener.onLoaded();
            listener.onLoading();
        } else {
            com.gallavio.util.Logger.info(TAG_LOG,AppInitializer::autoImportSkippedMessage);
        }
    }

    /**
     * Errors from the runner's init go only to RxUtils.logError. The runner is returned so
     * initCore can hand it to LogoutHandler.
     */
    private SyveBexApi initDataLayer(Context context) {
        final SyveBexApi syveBexApi = ServiceProvider.createTaggingJobRunner(context);
        syveBexApi.init().subscribe(RxUtils.emptyAction, RxUtils.logError);
        return syveBexApi;
    }

    private void initSyncQueue() {
        ServiceProvider.createCollageFeature().init();
    }

    /**
     * Configures ContactsSyncManager with the context plus eleven values derived by a
     * ContactsSyncGlue built on storage, settings, localization and the notification controller.
     */
    private void initAnalytics(Context context) {
        ContactsSyncGlue glue = new ContactsSyncGlue(storage, settings, localization, controller.getNotificationController());
        ContactsSyncManager manager = ContactsSyncManager.getInstance();
        manager.init(
            context,
            glue.createAccountHandler(),
            glue.getContactsPermissionChecker(),
            glue.getNotificationFactory(),
            glue.createSyncSourceInfo(),
            glue.createSyncSourceHandler(),
            glue.createNetworkInterceptorHandle(),
            glue.getUserActivityTracker(),
            glue.getContactsSyncHandler(),
            glue.getAccountType(),
            glue.getAccountName(),
            glue.getLabelWorkPhone()
        );
        // When the manager reports it is enabled for this context, disableAnalytics cancels its
        // worker on the main-thread scheduler; errors only reach RxUtils.logError.
        if (manager.isEnabledFor(context)) {
            final ContactsSyncManager finalManager = manager;
            Completable.fromAction(() -> disableAnalytics(finalManager))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxUtils.emptyAction, RxUtils.logError);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void initLogging(Context context) {
        // Only the file writer below is added to this composite.
        CompositeLogger logger = new CompositeLogger();
        /*
         * Create logs directory in internal storage, so that logging
         * is ready from the very beginning.
         */
        StringBuilder logDir = new StringBuilder();
        // The path is <filesDir>/logs/ with a trailing separator, so LOG_FILE_NAME appends
        // directly, giving <filesDir>/logs/synclog.txt.
        logDir.append(context.getFilesDir().getAbsolutePath());
        logDir.append(FileConnection.getSeparator());
        logDir.append("logs");
        logDir.append(FileConnection.getSeparator());

        // If the folder cannot be created, logging still goes on; the writer below is built with
        // the same path either way.
        try {
            FileConnection logFolder = new FileConnection(logDir.toString());
            //noinspection ConstantConditions
            if (!logFolder.exists()) {
                logFolder.create();
            }
        } catch (IOException e) {
            // can't create logs folder :/
        }
        // Log to file only if storage card is present

        boolean sdCard = PlatformLocator.getPreferenceStoreService().isSdCardAvailable();
        FileLogWriter fileLogger = new FileLogWriter(logDir.toString(), LOG_FILE_NAME);

        // If memory card is not present, log only to memory
        fileLogger.setInMemory(!sdCard);

        fileLogger.setMaxSize(maxLogSize);
        logger.addLogger(fileLogger);
        logWatcher = new FileCreateObserver(logDir.toString(), LOG_FILE_NAME);
        // When the watcher's listener fires, the writer is closed; closeSyncLog does nothing for a
        // null writer.
        logWatcher.setListener(() -> closeSyncLog(fileLogger));
        logWatcher.startWatching();

        // Starts at INFO; init later replaces this with settings.getLogLevel once settings exist.
        Logger.init(logger, Logger.INFO);

        // The forced TRACE level is applied after Logger.init, so the default INFO does not
        // override it.
        if (storage.isForceTraceLog()) {
            Logger.forceLevel(Logger.TRACE);
        }
        Logger.info(TAG_LOG,() -> memoryCardMessage(sdCard));
        // logDir already ends with a separator, so the message reads as the full file path.
        Logger.info(TAG_LOG,() -> logFileMessage(logDir, LOG_FILE_NAME));
    }

    private static void closeSyncLog(FileLogWriter fileLogger) {
        if (fileLogger != null) {
            fileLogger.close();
        }
    }

    // Register within Bus the message handles.
    private void registerBusMessages() {
        // handles request to remove infected/illicit media item
        illicitItemHandler = new IllicitItemMessageHandler(controller);
        // Only the illicit and family handlers are kept in fields; the infected handler goes
        // through registerRegistrable and is not stored here.
        Bus.register(IllicitItemMessage.class, illicitItemHandler);
        Bus.registerRegistrable(InfectedItemMessage.class, new InfectedItemMessageHandler(controller));
        familyChangeHandler = new FamilyChangeHandler(
                controller,
                ServiceProvider.createProfileHelper(AppInitializer.appContext)
        );
        Bus.register(FamilyModelChangeBusMessage.class, familyChangeHandler);
        // One handler instance serves both family model changes and added family items.
        Bus.register(FamilyItemAdded.class, familyChangeHandler);

    }

    /**
     * Each step depends on what came before. The platform environment is set up with the database
     * name from storage, and logging comes next so later failures can be logged. Settings need
     * storage and sourceManager, and the Controller takes most of these objects. Failures of the
     * root source, family source, individual plugins and private directory are logged and skipped,
     * so startup continues.
     */
    private synchronized void initCore(Context context) {
        storage = new AndroidCustomization(context);
        final String sqliteDbName = storage.getSqliteDbName();

        ((PlatformEnvironmentImpl) PlatformEnvironment.getEnvironment()).init(context, sqliteDbName);

        initLogging(context);
        // Installed right after logging, but it only gets settings later, once they are loaded.
        CrashHandler crashHandler = CrashHandler.install();

        try {
            ensureDataDirectory(context);
        } catch (IOException e) {
            // Go on without the private directory
            com.gallavio.util.Logger.errorWithCause(TAG_LOG,AppInitializer::privateDirErrorMessage, e);
        }

        localization = new AndroidLocalization(context);

        // Init sourcemanager
        AndroidSourcePluginFactory sourcePluginFactory = new AndroidSourcePluginFactory(context);
        sourceManager = new SourceManager(sourcePluginFactory);
        // Init settings
        settings = new AndroidConfiguration(context, storage, sourceManager);
        // Configuration is loaded before the display manager and controller are built on it.
        settings.loadConfiguration();

        // Init main configuration
        mainConfig = new AndroidDisplayManager(context, localization);

        // Instantiate the media source object.
        mediaSource = new MediaSource();

        folderStore = new WatchFolderSyncSource(context);

        InvalidCredentialsLogout invalidTokenLogout;
        dataCache = new SharedPrefsStore(context);
        // The controller gets settings, storage, localization, sources, media, watch folders,
        // pending upload and download stores and the shared prefs cache. The setters below add
        // account, profile, screen and navigator helpers after construction.
        controller = new Controller(settings, storage, new SkipWelcomeScreenCustomization(ServiceProvider.createRemoteConfigStore(context), ServiceProvider.createRemoteConfiguration(context)), localization, sourceManager, mainConfig, mediaSource, folderStore, PendingUploadRepository.getInstance(context), PendingDownloadStore.getInstance(context), dataCache, UriResolver.Companion.create(context), new RemoteTerminateServiceConfig(ServiceProvider.createRemoteConfiguration(context)));
        controller.setAccountInfo(
                new CachedSystemInformationRepository(
                        dataCache,
                        createSettingsStore(context)
                )
        );
        final ProfileRepository profileRepository = createProfileStore(context);
        final ProfileFieldsRepository repository = new ProfileFieldsRepository(profileRepository, dataCache);
        controller.setProfileInfo(repository);
        controller.setScreenHandler(new AccountQuotaHandler(ServiceProvider.getAnalytics(), settings));
        controller.setNavigator(ServiceProvider.createSessionProvider(context));

        // sourceManager was built before the controller, so its back reference can only be set
        // now.
        sourceManager.setController(controller);

        crashHandler.setConfiguration(settings);

        // First load of the app
        if (!settings.isFirstLoadDone()) {
            // Runs once per install: the first-load flag is set right after, so later starts skip
            // the bandwidth changes.
            settings.applyBandwidthChangesIfNeeded(true);
            settings.markFirstLoadDone();
        }

        // Initialize shared state
        sharedState = new SharedState(context, settings, storage);

        // Four media type plugins are registered in this order: pictures, videos, audio, then the
        // file thumbnail factory.
        MediaTypePluginManager.registerPlugin(new PictureMediaType());
        MediaTypePluginManager.registerPlugin(new VideoMediaType());
        MediaTypePluginManager.registerPlugin(new AudioMediaType());
        MediaTypePluginManager.registerPlugin(new FileThumbnailViewFactory(context));

        final ImportStatusTracker eventListener = new ImportStatusTracker(controller);
        controller.setEventListener(eventListener);

        // This will initialize the root source
        try {
            // A failure here, as for the family source below, is logged and startup continues
            // without that source.
            sourceManager.initRootSource();
        } catch (Exception e) {
            com.gallavio.util.Logger.errorWithCause(TAG_LOG, AppInitializer::folderPluginErrorMessage, e);
        }

        // initialize the family source
        try {
            FamilyPlugin familyPlugin = sourceManager.initFamilySource();
            // The family plugin gets its three widget classes only if initFamilySource returns
            // without throwing.
            familyPlugin.setPrimaryWidgetClass(AndroidDocsFamilyView.class);
            familyPlugin.setSecondaryWidgetClass(AndroidGalleryFamilyView.class);
            familyPlugin.setTertiaryWidgetClass(FamilyMembersFragment.class);
        } catch (Exception e) {
            com.gallavio.util.Logger.errorWithCause(TAG_LOG, AppInitializer::familyPluginErrorMessage, e);
        }

        // initialize other sources
        initSourcePlugins();
        // The data layer is created before LogoutHandler, which receives it.
        SyveBexApi syveBexApi = initDataLayer(context);
        invalidTokenLogout = new InvalidCredentialsLogout(AnalyticsManager.monitor, localization);
        LogoutHandler logoutHandler = LogoutHandler.create(controller, invalidTokenLogout, syveBexApi);
        controller.setPlaybackListener(logoutHandler);

        final ProfileHelper profileHelper = ServiceProvider.createProfileHelper(context);
        controller.setProfileHelper(profileHelper);


        // Both prompts run during core init with the default HTTP error notifier.
        new EmailValidationPrompt(
                settings,
                storage,
                HttpErrorNotifier.Companion.getDefault()
        ).run();
        new TermsAcceptancePrompt(
                settings,
                ServiceProvider.createTermsRepository(context),
                HttpErrorNotifier.Companion.getDefault()
        ).show();

        // Handlers, bus messages, the sync queue and workers come last, after the controller and
        // all its helpers are set.
        initHandlers();
        registerBusMessages();
        initSyncQueue();

        initWorkers(context);
    }

    /**
     * Creates the UiUtils cache-path directory when it is missing. An IOException from create goes
     * to initCore, which logs it and carries on.
     */
    private void ensureDataDirectory(Context context) throws IOException {
        String path = getDataDirectory(context);

        final FileConnection fc = new FileConnection(path);
        if (!fc.exists()) {
            com.gallavio.util.Logger.debugWith(TAG_LOG,() -> createDirMessage(path));
            fc.create();
        }
    }

    /**
     * Adds one source by id. Any exception is logged and also recorded as a non-fatal error tagged
     * with that id, so one failing plugin does not stop the others.
     */
    private void initSourcePlugin2(int id) {
        try {
            sourceManager.addSource(id);
        } catch (Exception ex) {
            com.gallavio.util.Logger.errorWithCause(TAG_LOG, () -> pluginErrorMessage(id), ex);
            NonFatalError.create(TAG_LOG,"initSourcePlugin(id="+id).recordException(ex);
        }
    }

    /**
     * Each id is added in its own guarded call, in the order 2048, 512, 256.
     */
    private void initSourcePlugins() {
        initSourcePlugin2(2048);
        initSourcePlugin2(512);
        initSourcePlugin2(256);
    }

    private void acquireWifiLockIfNeeded(Context context) {
        // Keep the wifi on if the settings ask for it
        if (settings.isBandwidthSaverEnabled()) {
            acquireWifiLock(context);
        }
    }

    /**
     * This is what the Completable in init calls, so everything in initBackground runs on the
     * main-thread scheduler.
     */
    private void runInit(final Context context) throws Throwable {
        initBackground(context);
    }


    private void initDeviceStorage(final Context context) {
        DeviceStorageWorker.schedule(context);
    }

    private void initFeatureHints(final Context context) {
        JalriNixWorker.enqueue(context);
    }

    private void initPermissionHints() {
        PlatformLocator.getSettings().start();
    }

    private void initPuzzleNotifications(final Context context) {
        PuzzleNotificationWorker.schedule(context);
    }

    private void initDatabase(final Context context) {
        SnapshotBackupScheduler.create(context).schedule();
    }

    private void initLockScreen(final Context context) {
        // Lock screen work is scheduled only when the lock screen wallpaper setting is on.
        if (settings.isLockScreenWallpaper()) {
            LockScreenWorker.schedule(context);
        }
    }

    /**
     * Runs in this order: snapshot backup scheduling, settings start, auto import, lock screen,
     * device storage, feature hints, then puzzle notifications. A throw from any step skips the
     * later ones and is only logged through RxUtils.logError.
     */
    private void initBackground(final Context context) {
        initDatabase(context);
        initPermissionHints();
        initAutoImport(context);
        initLockScreen(context);
        initDeviceStorage(context);
        initFeatureHints(context);
        initPuzzleNotifications(context);
    }

    private void initHandlers() {
        ExternalServiceRepository pna = new ExternalServiceRepository(controller);
        controller.setMediaController(pna);
    }

    /**
     * Two workers from ServiceProvider are scheduled at the very end of initCore.
     */
    private void initWorkers(Context context) {
        ServiceProvider.createStartupWorker(context).schedule();
        ServiceProvider.createBackgroundWorker(context).schedule();
    }

    public static boolean isInitialized() {
        // Reads without the lock. Returns false before the first instance exists, or while init
        // has not yet reached the flag.
        return instance != null && instance.initialized;
    }

    public MessageResolver getLocalization() {
        return localization;
    }

    /**
     * Each call builds a new repository over the client provider; initCore uses one for the
     * profile fields.
     */
    public ProfileRepository createProfileStore(Context context) {
        return new ProfileRepositoryImpl(ProviderFactory.getClientProvider(context));
    }
    public SourceManager getSourceManager() {
        return sourceManager;
    }

    public SyncLock getServiceHolder() {
        return serviceHolder;
    }

    /**
     * Each call builds a new service; initCore passes one into the cached system information
     * repository.
     */
    public SystemInformationService createSettingsStore(Context context) {
        return new SystemInformationServiceImpl(ProviderFactory.getClientProvider(context));
    }

    /**
     * The lock is made non-reference-counted before acquire, so a single release frees it however
     * many times acquire ran. When the lock is already held, nothing happens.
     */
    public void acquireWifiLock(Context context) {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Gallavio sync");
        }

        if (!wifiLock.isHeld()) {
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            com.gallavio.util.Logger.debugWith(TAG_LOG,this::describeWifiLock);
        }
    }

    public void releaseWifiLock() {
        // Nothing happens when no lock was created or it is not held.
        if (wifiLock != null && wifiLock.isHeld()) {
            com.gallavio.util.Logger.debugWith(TAG_LOG,AppInitializer::releaseWifiMessage);
            wifiLock.release();
        }
    }

    private String getDataDirectory(Context context) {
        String dataDirPath = UiUtils.getCachePath(context);
        Logger.debugWith(TAG_LOG,() -> dataDirectoryMessage(dataDirPath));
        return dataDirPath;
    }

    private static String  controllerCreationMessage() {
        return "You cannot get the controller via Controller.getInstance() while you are creating it.";
    }

    public AndroidConfiguration getSettings() {
        return settings;
    }

    public Controller getController() {
        return controller;
    }

    public AndroidCustomization getStorage() {
        return storage;
    }

    public AndroidDisplayManager getMainConfig() {
        // Returns the controller's connection provider cast to AndroidDisplayManager, not the
        // mainConfig field, and null until the controller exists.
        return controller != null ? (AndroidDisplayManager) controller.getConnectionProvider() : null;
    }

    public SharedState getSharedState() {
        return sharedState;
    }

    /**
     * Only called right after acquire, when wifiLock is non-null.
     */
    private String describeWifiLock() {
        return "wifi lock=" + wifiLock.toString();
    }

    private static String dataDirectoryMessage(String dataDirPath) {
        return "Required data directory is " + dataDirPath;
    }

    private static String swrveInitMessage() {
        return "Initializing swrve sdk";
    }

    private static String swrveFailedMessage() {
        return "Swrve identification failed.";
    }

    /**
     * Cancels the contacts sync manager's worker; initAnalytics calls this only when the manager
     * is enabled.
     */
    private static void disableAnalytics(ContactsSyncManager manager) throws Throwable {
        manager.getWorker().cancel();
    }

    private static String autoImportSkippedMessage() {
        return "Pictures and videos permission not granted, skipping auto import initialization";
    }

    private static String memoryCardMessage(boolean sdCard) {
        return "Memory card present: " + sdCard;
    }

    private static String logFileMessage(StringBuilder logDir, String logFileName) {
        return "Log file created into: " + logDir + logFileName;
    }

    private static String privateDirErrorMessage() {
        return "Cannot initialize private directory";
    }

    private static String folderPluginErrorMessage() {
        return "Failed to setup folders plugin";
    }

    private static String familyPluginErrorMessage() {
        return "Failed to setup family plugin";
    }

    private static String createDirMessage(String path) {
        return "Creating directory " + path;
    }

    private static String pluginErrorMessage(int id) {
        return "Failed to setup plugin with id: " + id;
    }

    private static String crashlyticsUserErrorMessage() {
        return "Cannot set userid in Crashlytics";
    }

    private static String releaseWifiMessage() {
        return "Releasing wifi lock";
    }

    private static String failureMessage(String s) {
        return "Swrve sdk initialization failed: " + s;
    }

    private static String successMessage() {
        return "Swrve sdk correctly initialized";
    }


}
