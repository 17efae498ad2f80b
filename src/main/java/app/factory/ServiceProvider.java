/*
 * Builds and hands out the app's services from a few roots: the Controller singleton,
 * ProviderFactory's network clients, PlatformLocator, and the application context held by
 * PlatformEnvironment. Most methods assemble a fresh object graph on every call. The remote
 * configuration is the only value cached in this class, under the class lock, while other shared
 * objects come from their own getInstance or getOrCreate. Many public methods only return another
 * method's result, so several names reach the same service. Everything is static, and factories
 * that need appContext require PlatformEnvironment to hold a PlatformEnvironmentImpl.
 */
package app.factory;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import app.account.AccountQuotaHandler;
import app.account.SubscriptionHandler;
import app.auth.RetrofitTokenValidator;
import app.auth.TokenValidator;
import app.config.RemoteConfigDefaults;
import app.dialog.DialogHelper;
import app.feature.FeatureRepository;
import app.dialog.FeatureFlags;
import app.dialog.PlatformEnvironment;
import app.dialog.PlatformLocator;
import app.display.ScreenNavigator;
import app.email2.EmailRepository;
import app.email2.ProfileEmailStore;
import app.email2.UserEmailRepository;
import app.emailvalidation.EmailValidationPresenter;
import app.folder.FolderRepository;
import app.folder.FolderRepositoryImpl;
import app.localization.MessageResolver;
import app.media.MediaApi;
import app.navigation.DefaultLauncher;
import app.navigation.Launcher;
import app.network.ProviderFactory;
import app.plugins.SourceManager;
import app.plugins.SyncSource;
import app.profile.photo.ProfilePhotoLoader;
import app.profile.photo.ServerProfilePhotoLoader;
import app.sharedlinks.SharedLinkRepository;
import app.sharedlinks.SharedLinkRepositoryFactoryKt;
import app.store.BaseStore;

import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.CertificateTransparencyCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemValidationTask;
import com.gallavio.client.controller.NotificationTriggerProvider;
import com.gallavio.client.controller.NotificationTriggerProvider2;
import com.gallavio.client.controller.PlanUpgradePolicy;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ShareToTvCustomization;
import com.gallavio.client.controller.StatusCheck;
import com.gallavio.client.controller.SubscriptionFeatures;
import com.gallavio.client.controller.TakePhotoCustomization;
import com.gallavio.client.customization.Customization;
import com.gallavio.configuration.RemoteConfig;
import com.gallavio.configuration.RemoteConfigKey;
import com.gallavio.dal.EditPictureFeatureStore;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.dal.PhotoScannerFeatureCompat;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureManager;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.client.source.BaseSource;
import com.gallavio.contentprovider.media.MediaContentProviderQuery;
import com.gallavio.manualbackup.MediaStoreRepository;
import com.gallavio.manualbackup.compat.MediaStoreItemSupportedFilterCompat;
import com.gallavio.manualbackup.compat.RefreshableTableItemsProvider;
import com.gallavio.manualbackup.gallery.GalleryMediaStoreProvider;
import com.gallavio.manualbackup.music.MusicMediaStoreProvider;
import com.gallavio.domain.profile.ProfileEncryptedCache;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.domain.service.ThumbnailUrlProvider;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.subscription.model.Plan;
import com.gallavio.transfer.upload.ContentValidationHandler;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.transfer.upload.SingleContentValidation;
import com.gallavio.upload.sapi.MediaUploader;
import com.gallavio.upload.sapi.UploadClient;
import com.gallavio.uploadall.ConfigImportStatus;
import com.gallavio.uploadall.ImportStatus;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import config.ConfigProvider;
import crouton.CroutonApi;
import data.dorlevan.MediaSharedLinkRepository;
import data.dorlevan.MediaSharedLinkRepositoryFactoryKt;
import data.profile.EmailRepositoryImpl;
import features.FeatureSapiClient;
import functional.BundleSupplier;
import io.reactivex.rxjava3.functions.Function;
import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;
import subscription.FirstActivablePlanExtractor;
import subscription.PlanDescriptionFormatter;
import transfer.UploadUrlProvider;
import crouton.CroutonManager;
import app.network2.NetworkStatusObserver;
import app.subscription.CachedSubscriptionSource;
import app.subscription.SubscriptionRepository;
import app.subscription.plans.SubscriptionClient;
import client.TermsAndConditionsClient;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.ui.startupflow.StartupIntentFactory;
import com.gallavio.network.NetworkStatus;
import com.gallavio.termsandcondition.repository.CachedTermsAndConditionsRepository;
import subscription.SubscriptionAvailability;
import terms.TermsRepository;
import com.gallavio.dal.DefaultPremiumFeatureHookStatusProvider;
import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.PlansRepository2;
import com.gallavio.dal.PremiumFeatureHookStatusProvider;
import secureshare.SecureShareFolderFeatureCompat;
import app.display.BaseScreen;
import com.gallavio.client.controller.SubscriptionNavigationHelper;
import java.util.Optional;
import com.gallavio.android.activities.sharetotv.ShareToTvScreen;
import com.gallavio.client.share.intent.impl.ShareLauncher;
import options.LabelOptions;
import com.gallavio.android.viral.InviteToShare;
import com.gallavio.android.activities.viral.ShareAppHelper;
import com.gallavio.client.controller.ShareAppCustomization;
import com.gallavio.collage.CollageFeatureDiscoveryGalleryRepository;
import com.gallavio.collage.CollageFeatureDiscoveryOptions;
import com.gallavio.collage.CollageNotificationScheduler;
import com.gallavio.collage.CollageNotifier;
import com.gallavio.collage.CollageNotifierPreferences;
import msisdn.MsisdnUrlBuilder;
import tvpanel.TvPanelAction;
import tvpanel.TvPanelLauncher;
import com.gallavio.ui.webview.BaseWebView;
import alvelin.interactor.AlveLinInteractor;
import app.alvelin.AlveLinImageImporter;
import app.alvelin.AlveLinImportController;
import app.veldevo.AlveLinDiscardController;
import app.veldevo.AlveLinGoToDateController;
import com.gallavio.alvelin.AlveLinBitmapGenerator;
import com.gallavio.alvelin.AlveLinImporter;
import com.gallavio.alvelin.AlveLinLoader;
import com.gallavio.alvelin.AlveLinLoader2;
import com.gallavio.alvelin.AlveLinRepository;
import com.gallavio.alvelin.FeatureUsageObserver;
import com.gallavio.alvelin.LocalAlveLinProvider;
import com.gallavio.alvelin.MediaStoreImageProvider;
import com.gallavio.android.UriResolver;
import com.gallavio.util.DiskBitmapCache;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.folders.AppNameProvider;
import com.gallavio.folders.FileDeleter;
import com.gallavio.folders.FileDownloader;
import com.gallavio.folders.FoldersViewRepository;
import com.gallavio.folders.SearchFoldersRepository;
import com.gallavio.share.ShareScreenViewModel;
import com.gallavio.client.controller.EditPictureJITTCustomization;
import com.gallavio.puzzle.PuzzleNotificationHandler;
import com.gallavio.puzzle.PuzzleNotifier;
import com.gallavio.systeminformation.model.SystemInformation;
import data.profile.ActivationRepository;
import data.profile.ActivationRepositoryImpl;
import data.profile.PhoneActivationRepository;
import data.profile.ValidateRepositoryImpl;
import com.gallavio.signup.BitmapFetcher;
import signup.RestSignupService;
import app.syvebex.SyveBexApi;
import app.syvebex.SyveBexService;
import app.syvebex.TagRecognizer;
import app.thumbnail.ThumbnailLoader;
import com.gallavio.android.facedetection.ClientFaceDetectionCustomization;
import com.gallavio.android.facedetection.ClientFaceDetectionWorker;
import com.gallavio.android.facedetection.MLKitClientFaceDetector;
import com.gallavio.android.tagging.SyveBexCustomization;
import com.gallavio.android.tagging.batch.ClientBatchTaggingWorker;
import com.gallavio.android.tagging.mlkit.MLKitClientTagsGenerator;
import com.gallavio.android.tagging.single.ClientSingleTaggingWorker;
import com.gallavio.facedetection.ClientFaceDetectionWorkerLogic;
import com.gallavio.tagging.batch.BatchTaggingStateStore;
import com.gallavio.tagging.batch.ClientBatchTaggingAnalytics;
import com.gallavio.tagging.batch.ClientBatchTaggingItemBitmapProvider;
import com.gallavio.tagging.batch.ClientBatchTaggingItemsRepositoryFromMetadata;
import com.gallavio.tagging.batch.ClientBatchTaggingItemsRepositoryWrapper;
import com.gallavio.tagging.batch.ClientBatchTaggingMonitor;
import com.gallavio.tagging.batch.ClientBatchTaggingWorkerLogic;
import com.gallavio.tagging.batch.TaggingItemsRepository;
import com.gallavio.tagging.batch.TaggingRetryPolicy;
import com.gallavio.tagging.batch.TaggingUserConsentDateRepository;
import com.gallavio.tagging.single.ClientSingleTaggingWorkerLogic;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.NonFatalErrorReporter;
import consent.ConsentSourceImpl;
import facedetection.ClientFaceDetectionRunner;
import facedetection.FaceDetectionProgressSource;
import facedetection.FaceDetectionRequester;
import facedetection.FaceDetectionWorker;
import app.label.LabelRepository;
import app.navigation.MediaItemOpener;
import app.localplayer.LocalItemPlayer;
import com.gallavio.android.work.family.logic.ImportToMyAccountWorkerLogic;
import com.gallavio.android.work.family.logic.PostToFamilyWorkerLogic;
import com.gallavio.android.work.family.logic.RemoveFromFamilyWorkerLogic;
import com.gallavio.android.work.label.logic.LabelAddItemsWorkerLogic;
import com.gallavio.android.work.label.logic.LabelDeleteWorkerLogic;
import com.gallavio.android.work.label.logic.LabelRemoveItemsWorkerLogic;
import com.gallavio.android.work.label.logic.LabelRemoveShareWorkerLogic;
import com.gallavio.android.work.label.logic.LabelRenameWorkerLogic;
import com.gallavio.android.work.label.logic.LabelSetCoverWorkerLogic;
import com.gallavio.client.source.Label;
import com.gallavio.dal.CoverRepository;
import com.gallavio.sapisync.sapi.SapiHandler;
import family.FamilyRepositoryImpl;
import app.jalrinix.RemoteJalriNixCustomization;
import app.jalrinix.RemoteJalriNixHelper;
import app.jalrinix.RemoteJalriNixStore;
import app.store.StoreWrapper;
import app.share.link.ShareLinkViewModel;
import com.gallavio.client.controller.RoundRobinNotificationHandler;
import com.gallavio.signup.SignupPhoneAutofillCustomization;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.manualbackup.BandwidthItemChecker;
import com.gallavio.manualbackup.ItemChecker;
import com.gallavio.manualbackup.ManualBackupViewModel;
import com.gallavio.manualbackup.ManualImportController;
import com.gallavio.manualbackup.ManualImporter;
import com.gallavio.manualbackup.NoopItemChecker;
import com.gallavio.manualbackup.gallery.GalleryItemAnalytics;
import com.gallavio.manualbackup.music.MusicAnalytics;
import com.gallavio.bandwidthsaver.BandwidthSaverCompat;
import com.gallavio.selectdevicebackup.SelectDeviceBackupPresenter;
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewModel;
import com.gallavio.uploadall.BackupImporter;
import importer.ImportViewModel;
import pelnonex.ConfiguredPelnoNex;
import pelnonex.PelnoNex;
import app.work.WorkScheduler;
import app.subscriptionupdate.DefaultPlanUpdateFactory;
import app.subscriptionupdate.PlanUpdateFactory;
import app.display.SubscriptionScreen;
import app.account.UserRoleChecker;
import app.network.LabelSapiManager;
import app.watchfolder.WatchFolderSource;
import com.gallavio.android.work.alvelin.AlveLinWorker;
import com.gallavio.android.work.jalrinix.RemoteJalriNixCheckWorker;
import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.collection.LabelCollectionFactory;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.LoginListener;
import com.gallavio.client.controller.OperationCallback;
import com.gallavio.client.controller.RemoteTerminateServiceConfig;
import com.gallavio.client.controller.ShareAppFeature;
import com.gallavio.client.source.AbstractFolderList;
import com.gallavio.client.ui.OpenItemStateResolver;
import com.gallavio.dal.CollageFeatureHookChecker;
import com.gallavio.dal.MontagesFeatureChecker;
import com.gallavio.signup.CountryCodeProvider;
import com.gallavio.signup.SystemInfoCountryCodeProvider;
import com.gallavio.storage.LocalTwinDetector;
import com.gallavio.storage.UriTwinDetector;
import transfer.ForcedUploadStore;
import data.profile.ProfileRepositoryImpl;
import app.media.link.MediaSetLinks;
import app.media.MetadataSource;
import com.gallavio.media.model.MetadataResponse;
import com.gallavio.dynamiclinks.AnalyticsUrlProvider;
import com.gallavio.dynamiclinks.DynamicLinkAnalyticsUrl;
import com.gallavio.dynamiclinks.DynamicLinkGenerator;
import com.gallavio.dynamiclinks.DynamicLinkHelper;
import com.gallavio.dynamiclinks.RemoteDynamicLinkCustomization;
import com.gallavio.puzzle.PuzzleLinkHelper;
import com.gallavio.puzzle.PuzzleMediaSource;
import java.util.Collections;
import java.util.Vector;


/**
 * The app's service locator: screens, workers and controllers get their services here instead of
 * building them. create* methods give a new object on each call, unless the service is one per app
 * (then the one instance is kept here); get* methods hand out the instance the Controller holds.
 */
public final class ServiceProvider {

    /**
     * Set by the first createRemoteConfiguration call and then shared by every factory that reads
     * remote switches; null before that call.
     */
    private static RemoteConfig remoteConfig;

    /**
     * Private, so the class is never instantiated; all access is through the static methods.
     */
    private ServiceProvider() {
    }

    private static Controller controller() {
        // Each Controller-backed factory calls Controller.getInstance() anew, so it uses whatever
        // instance that returns at the moment of the call.
        return Controller.getInstance();
    }

    private static Context appContext() {
        // The cast requires the environment to be a PlatformEnvironmentImpl. Any other
        // implementation throws ClassCastException here, and so does every factory below that
        // calls appContext.
        return ((PlatformEnvironmentImpl) PlatformEnvironment.getEnvironment()).getContext();
    }

    public static Launcher createActivityTracker() {
        // A new DefaultLauncher on each call. getNavigationManager and getTvPanelHelper also
        // obtain their launcher through here.
        return new DefaultLauncher();
    }

    public static ScreenNavigator getDisplayManager() {
        // The screen navigator is whatever the Controller returns as its connection provider.
        // getAppSettings and many screen-facing factories below use this same object.
        return controller().getConnectionProvider();
    }

    public static ScreenNavigator getAppSettings() {
        // Alias of getDisplayManager.
        return getDisplayManager();
    }

    public static DialogHelper getDialogManager() {
        // Dialogs come from PlatformLocator, not from the Controller. getNetworkStack returns this
        // same helper.
        return PlatformLocator.getDialogs();
    }

    public static DialogHelper getNetworkStack() {
        return getDialogManager();
    }

    public static MessageResolver getLocalization() {
        // Texts are resolved by the Controller's storage. getSettings and most workers and view
        // models receive it under this name.
        return controller().getStorage();
    }

    public static MessageResolver getSettings() {
        return getLocalization();
    }

    public static Customization getCustomization() {
        return controller().getCustomization();
    }

    public static Configuration getConfiguration() {
        return controller().getConfiguration();
    }

    public static SourceManager getLocalDatabase() {
        // The Controller's task queue is the SourceManager in which the factories below look up
        // sources by id (2048, 512, 256) and find the family plugin.
        return controller().getTaskQueue();
    }

    public static SourceManager getRefreshablePluginManager() {
        return getLocalDatabase();
    }

    public static ProfileHelper getProfileHelper(Context context) {
        // Returns the helper the Controller already holds, whichever context is passed.
        // createProfileHelper builds a separate one.
        return controller().getProfileHelper();
    }

    public static ProfileHelper createProfileHelper(Context context) {
        Controller controller = controller();
        // Builds a new helper from the Controller's configuration and storage, the platform
        // features, a profile store created for the given context, and an encrypted cache made
        // from the Controller's plugin store and customization.
        return new ProfileHelper(controller, controller.getConfiguration(), controller.getStorage(),
                PlatformLocator.getFeatures(), AppInitializer.getInstance().createProfileStore(context),
                ProfileEncryptedCache.create(controller.getPlugin(), controller.getCustomization()));
    }

    public static BandwidthSaverController getBandwidthSaverController() {
        // The Controller's bandwidth saver, also returned by createBandwidthController.
        return controller().getBandwidthSaver();
    }

    public static BandwidthSaverController createBandwidthController() {
        return getBandwidthSaverController();
    }

    public static ServerCaps getServerCaps() {
        // The capabilities are taken from the Controller on each call, so they reflect its state
        // at that time. getServerCapabilities is an alias.
        return ServerCaps.fromController(controller());
    }

    public static ServerCaps getServerCapabilities() {
        return getServerCaps();
    }

    public static NewHighlightsRepository getPhotoStore() {
        // Comes from the repository's own singleton accessor, not from the Controller.
        return NewHighlightsRepository.getInstance();
    }

    public static MediaApi getMediaClient() {
        return ProviderFactory.getMediaProvider();
    }

    public static MediaApi getAnalytics() {
        // Returns the media client, exactly as getMediaClient does.
        return getMediaClient();
    }

    public static AccountQuotaHandler createTokenManager() {
        // A new quota handler over the media client and the configuration on each call.
        // createAccountQuotaHandler and createSelectDeviceBackup reach it through here.
        return new AccountQuotaHandler(getMediaClient(), getConfiguration());
    }

    public static FolderRepository getFolderClient() {
        // A new folder repository over the default client provider on each call. createTelemetry
        // and createShareManager use it.
        return new FolderRepositoryImpl(ProviderFactory.getDefaultClientProvider());
    }

    public static FolderRepository createTelemetry() {
        return getFolderClient();
    }

    public static BaseStore getDeviceInfo() {
        // The Controller's plugin, typed as a BaseStore. The terms cache, subscription repository,
        // tagging state, pic of the day, feature hints, puzzle and collage preferences all keep
        // their data in it.
        return controller().getPlugin();
    }

    public static BatteryLevelControllerI createBatteryLevel() {
        // Returns the battery controller's singleton, made with the application context and the
        // customization's battery level threshold.
        return BatteryLevelController.getInstance(appContext(), getCustomization().getBatteryLevelThreshold());
    }

    public static CroutonApi createBandwidthProbe() {
        return new CroutonManager();
    }

    public static RemoteConfigDefaults createRemoteConfigStore(Context context) {
        // The defaults are read through the application context, so the caller may pass an
        // activity without it being retained.
        return new RemoteConfigDefaults(context.getApplicationContext());
    }

    /**
     * One remote configuration per app: the first call builds it over the local defaults.
     */
    public static synchronized RemoteConfig createRemoteConfiguration(Context context) {
        // Because the method is synchronized on the class, two concurrent first calls still build
        // one instance. Later calls ignore their context, so the defaults of the first caller's
        // context are the ones kept.
        if (remoteConfig == null) {
            remoteConfig = RemoteConfig.Companion.create(defaultValues(createRemoteConfigStore(context)));
        }
        return remoteConfig;
    }

    private static Map<String, Object> defaultValues(RemoteConfigDefaults defaults) {
        // Each entry pairs a RemoteConfigKey's getKey() string with the value RemoteConfigDefaults
        // gives for it. Values keep their own types (booleans, strings, numbers) in the Object
        // map, and a repeated key would keep only its last put.
        Map<String, Object> values = new HashMap<>();
        values.put(RemoteConfigKey.SignupPhoneAutofillEnabled.getKey(), defaults.isSignupPhoneAutofillEnabled());
        values.put(RemoteConfigKey.SkipWelcomeScreen.getKey(), defaults.shouldSkipWelcomeScreen());
        values.put(RemoteConfigKey.BackupModeSelectionEnabled.getKey(), defaults.isBackupModeSelectionEnabled());
        values.put(RemoteConfigKey.BackupModeSelectionCardEnabled.getKey(), defaults.isBackupModeSelectionCardEnabled());
        values.put(RemoteConfigKey.ShowEditPictureJITTAfterCarousel.getKey(), defaults.usePictureEditorJittAfterPromotionCard());
        values.put(RemoteConfigKey.TakePhotoEnabled.getKey(), defaults.isTakePhotoEnabled());
        values.put(RemoteConfigKey.ShareApp.getKey(), defaults.isShareAppEnabled());
        values.put(RemoteConfigKey.DynamicLinkUrlPrefix.getKey(), defaults.getDynamicLinkUrlPrefix());
        values.put(RemoteConfigKey.DynamicLinkIosBundleId.getKey(), defaults.getDynamicLinkIosBundleId());
        values.put(RemoteConfigKey.DynamicLinkIosAppStoreId.getKey(), defaults.getDynamicLinkIosAppStoreId());
        values.put(RemoteConfigKey.TrackUserOnShareTheApp.getKey(), defaults.shouldTrackUserOnShareTheApp());
        values.put(RemoteConfigKey.CustomFeatureReminderEnabled.getKey(), defaults.isCustomFeatureReminderEnabled());
        values.put(RemoteConfigKey.CertificateTransparencyEnabled.getKey(), defaults.isCertificateTransparencyEnabled());
        values.put(RemoteConfigKey.FaceRecognitionEnabled.getKey(), defaults.isFaceRecognitionEnabled());
        values.put(RemoteConfigKey.TaggingEnabled.getKey(), defaults.isTaggingEnabled());
        values.put(RemoteConfigKey.TaggingAfterOptInDateOnly.getKey(), defaults.isTaggingAfterOptInDateOnly());
        values.put(RemoteConfigKey.SyveBexConfidence.getKey(), defaults.getSyveBexConfidence());
        values.put(RemoteConfigKey.AndroidSyveBexEnabled.getKey(), defaults.isAndroidSyveBexEnabled());
        values.put(RemoteConfigKey.AndroidSyveBexMaxTagsPerBgSession.getKey(), defaults.getAndroidSyveBexMaxTagsPerBgSession());
        values.put(RemoteConfigKey.AndroidClientFaceDetectionEnabled.getKey(), defaults.isAndroidClientFaceDetectionEnabled());
        values.put(RemoteConfigKey.ShareToTvEnabled.getKey(), defaults.isShareToTvEnabled());
        values.put(RemoteConfigKey.BackupModeSelectionDefaultMode.getKey(), defaults.getDefaultBackupMode());
        values.put(RemoteConfigKey.SmartBackupQuotaPercentage.getKey(), defaults.getSmartBackupQuotaPercentage());
        values.put(RemoteConfigKey.ShowTerminateServiceButton.getKey(), defaults.shouldShowTerminateServiceButton());
        values.put(RemoteConfigKey.TerminateServiceContinueButtonOptions.getKey(), defaults.getTerminateServiceContinueButtonOptions());
        values.put(RemoteConfigKey.TerminateServiceContinueButtonUrl.getKey(), defaults.getTerminateServiceContinueButtonUrl());
        values.put(RemoteConfigKey.AndroidMinimumSupportedVersionCode.getKey(), defaults.getAndroidMinimumSupportedVersionCode());
        values.put(RemoteConfigKey.PhotoScanEnabled.getKey(), defaults.isPhotoScanEnabled());
        return values;
    }

    public static CertificateTransparencyCustomization createCertificateTransparency(Context context) {
        // The local defaults and the shared remote configuration are passed as a pair. The same
        // pair goes to each remote-switch customization below (share to TV, take photo, skip
        // welcome, feature hints, edit picture, sharing, signup autofill, tagging, face
        // detection).
        return new CertificateTransparencyCustomization(createRemoteConfigStore(context), createRemoteConfiguration(context));
    }

    public static SubscriptionFeatures createPhotoSyncController() {
        // Delegates to PlanUpgradePolicy.create on each call.
        return PlanUpgradePolicy.create();
    }

    public static ImportStatus createBackupUploader() {
        // Import status from the configuration and the media client. createSelectDeviceBackup
        // passes it to its BackupImporter.
        return new ConfigImportStatus(getConfiguration(), getMediaClient());
    }

    public static ThumbnailUrlProvider createImageUrlProvider() {
        // Thumbnail urls built from the configuration. They are used by the item image helper,
        // batch tagging and the pic of the day.
        return new ImageUrlProvider(getConfiguration());
    }

    public static Launcher getNavigationManager() {
        return createActivityTracker();
    }

    public static Configuration getConnectionManager() {
        return getConfiguration();
    }

    /**
     * Device pictures and videos, minus those the gallery source already holds, limited to the
     * file types of the gallery's media type plugins.
     */
    public static MediaStoreRepository createGalleryMediaStore(Context context) {
        // 2048 is the gallery source's id. The same id is used by the manual backup, tagging
        // items, collage, puzzle picker and pic-of-the-day factories.
        BaseSource source = controller().getTaskQueue().getSyncSourceById(2048);
        // The query lists what the device holds, and the table items provider supplies what the
        // source already has. The filter keeps only the types of the source's plugins. All three
        // are built from the same source, so they agree on which items count.
        return new GalleryMediaStoreProvider(new MediaContentProviderQuery(context),
                new RefreshableTableItemsProvider(source), new MediaStoreItemSupportedFilterCompat(pluginsOf(source)));
    }

    private static List<MediaTypePlugin> pluginsOf(BaseSource source) {
        // Each of the source's keys is treated as a media type name and mapped to its plugin, in
        // the order getKeys gives. The list is rebuilt on each call.
        List<MediaTypePlugin> plugins = new ArrayList<>();
        for (String type : source.getKeys()) {
            plugins.add(MediaTypePluginManager.getPlugin(type));
        }
        return plugins;
    }

    /**
     * Device music, minus what the music source already holds, limited to the file types of the
     * music source's media type plugins.
     */
    public static MediaStoreRepository createMusicMediaStore(Context context) {
        // 512 is the music source's id. createMusicBackup imports into the same source.
        BaseSource source = controller().getTaskQueue().getSyncSourceById(512);
        return new MusicMediaStoreProvider(new MediaContentProviderQuery(context),
                new RefreshableTableItemsProvider(source), new MediaStoreItemSupportedFilterCompat(pluginsOf(source)));
    }

    public static ImageLoader createDomainServices(Context context) {
        // Returns the Picasso loader singleton for the application context and the context's
        // provider. Every factory that loads bitmaps here goes through it.
        return PicassoImageLoader.getInstance(context.getApplicationContext(), ProviderFactory.getProvider(context));
    }

    public static BackupModeSelectionCustomization createUploadScheduler(Context context, Customization customization) {
        // It also builds its own gallery media store, so each call constructs the gallery's query,
        // table provider and filter as well.
        return new BackupModeSelectionCustomization(customization, getDeviceInfo(), createRemoteConfigStore(context),
                createRemoteConfiguration(context), createGalleryMediaStore(context));
    }

    public static BaseStore getStore() {
        // Alias of getDeviceInfo.
        return getDeviceInfo();
    }

    public static FeatureFlags getNetworkStatus() {
        // Returns PlatformLocator's feature flags.
        return PlatformLocator.getFeatures();
    }

    public static MediaSharedLinkRepository getDorleVanClient() {
        // A shared-link repository over the default client provider, built on each call.
        return MediaSharedLinkRepositoryFactoryKt.createRepository(ProviderFactory.getDefaultClientProvider());
    }

    public static SharedLinkRepository getSharedLinksRepository() {
        // Combines a new link repository from getDorleVanClient with the media client; nothing is
        // kept between calls.
        return SharedLinkRepositoryFactoryKt.create(getDorleVanClient(), getMediaClient());
    }

    public static ConfigProvider getMobileConnectRepository() {
        // A ConfigProvider over the customization, new on each call.
        return new ConfigProvider(getCustomization());
    }

    public static TokenValidator getMobileConnectController() {
        // Uses the client that sends no authentication, pointed at the configuration's encoded
        // sync url.
        return new RetrofitTokenValidator(ProviderFactory.getNotAuthenticatedProvider().getClient(),
                getConfiguration().getEncodedSyncUrl());
    }

    public static BundleSupplier<Single<Plan>> getSubscriptionRepository() {
        // A plan source over a new SubscriptionHandler for the current configuration.
        return new FirstActivablePlanExtractor(new SubscriptionHandler(getConfiguration()));
    }

    /**
     * Buying a plan is saving it as the subscription on the server.
     */
    public static BundleSupplier<Function<Plan, Completable>> getSubscriptionManager() {
        // The configuration is read and a new SubscriptionHandler is made each time a plan is
        // applied, not when the supplier is created.
        return () -> plan -> new SubscriptionHandler(getConfiguration()).saveSubscriptionAsync(plan);
    }

    public static Function<Plan, String> getSubscriptionAnalytics() {
        // One formatter is created per call with the localization, and the method reference binds
        // that instance.
        return PlanDescriptionFormatter.create(getLocalization())::apply;
    }

    /**
     * Whether sharing to a TV is offered: the remote switch, or its local default.
     */
    public static StatusCheck createBackupOptions() {
        // Both the defaults and the shared remote configuration use the application context,
        // whatever screen asks.
        return new ShareToTvCustomization(createRemoteConfigStore(appContext()), createRemoteConfiguration(appContext()));
    }

    public static FeatureRepository getUserFeatureRepository() {
        // The repository's getInstance2 singleton. Every feature factory in this class shares it.
        return UserFeatureRepository.getInstance2();
    }
    /** The onboarding carousel's view model: sign-in choices from the customization, texts from the storage. */
    public static onboarding.OnboardingViewModel createOnboardingViewModel(onboarding.OnboardingAssetsDrawables assetsDrawables) {
        // Controller.getInstance() is read once, so the storage passed to the dialog and to the
        // view model is one object.
        Controller controller = Controller.getInstance();
        return new onboarding.OnboardingViewModel(assetsDrawables,
                new onboarding.CustomizedSignInDialog(controller.getCustomization(), controller.getStorage()),
                controller.getStorage(), controller.getConfiguration(), analytics.AnalyticsManager.monitor);
    }

    public static ProfilePhotoLoader getPhotoLoader(Context context) {
        // The photo url comes from the sync url, and loading goes through the Picasso loader from
        // createDomainServices.
        return new ServerProfilePhotoLoader(getConfiguration().getSyncUrl(), createDomainServices(context));
    }

    public static ProfilePhotoLoader createPhotoUploadStore(Context context) {
        return getPhotoLoader(context);
    }

    /**
     * One e-mail repository per app, over the profile e-mail API and the profile's stored e-mails.
     */
    public static EmailRepository getUserEmailRepository(Context context) {
        // The API client and the profile e-mail store are built on every call, before getOrCreate
        // decides which repository to return.
        return UserEmailRepository.getOrCreate(new EmailRepositoryImpl(ProviderFactory.getClientProvider(context)),
                new ProfileEmailStore(getProfileHelper(context)));
    }

    public static EmailRepository createRemoteSyncManager(Context context) {
        return getUserEmailRepository(context);
    }

    public static EmailValidationPresenter getUserEmailValidationConfirm(Activity activity) {
        // The activity also serves as the context of the e-mail repository and its profile helper.
        return new EmailValidationPresenter(activity, getUserEmailRepository(activity), getDisplayManager(),
                getLocalization(), getDialogManager(), PlatformLocator.getFeatures());
    }

    public static TakePhotoCustomization createTakePhotoCustomization() {
        return new TakePhotoCustomization(createRemoteConfigStore(appContext()), createRemoteConfiguration(appContext()));
    }

    public static UserFeatureManager createFaceRecognitionFeature() {
        // A new manager on each call over a features API client and the shared user feature
        // repository. createScenesFeature returns exactly this.
        return new UserFeatureManager(new FeatureSapiClient(ProviderFactory.getDefaultClientProvider()),
                getUserFeatureRepository());
    }

    public static UserFeatureManager createScenesFeature() {
        return createFaceRecognitionFeature();
    }

    /** The face recognition feature of the account: its status and its activation. */
    public static app.feature.UserFeatureManager getFaceFeatureCompat() {
        // A new feature manager on each call. createScanStateStore and createSearchFeature each
        // get their own.
        return new app.feature.UserFeatureManager(UserFeature.FACERECOGNITION, getUserFeatureRepository(),
                createFaceRecognitionFeature());
    }

    /** The scenes (tagging) feature of the account: its status and its activation. */
    public static app.feature.UserFeatureManager getScenesFeatureCompat() {
        // The scenes counterpart of getFaceFeatureCompat. Its underlying manager comes from
        // createScenesFeature, which builds it through createFaceRecognitionFeature.
        return new app.feature.UserFeatureManager(UserFeature.SCENES, getUserFeatureRepository(),
                createScenesFeature());
    }

    public static NotificationTriggerProvider createScanStateStore() {
        // Combines the customization, the face feature, the edit-picture feature of the shared
        // repository, and the remote switches.
        return new NotificationTriggerProvider2(getCustomization(), getFaceFeatureCompat(),
                new EditPictureFeatureStore(getUserFeatureRepository()), createRemoteConfiguration(appContext()));
    }

    public static PhotoScannerFeatureCompat createPhotoScannerFeature() {
        // Photo scanning depends on the Controller's account info, the user features, the remote
        // switches (including PhotoScanEnabled) and the customization.
        return new PhotoScannerFeatureCompat(controller().getAccountInfo(), getUserFeatureRepository(),
                createRemoteConfiguration(appContext()), getCustomization());
    }

    public static AccountQuotaHandler createAccountQuotaHandler() {
        return createTokenManager();
    }

    public static imaging.ItemImageHelper getItemImageHelper(Context context) {
        // Joins thumbnail urls to the Picasso loader. createInstantShareService returns the same
        // kind of helper.
        return new imaging.ItemImageHelper(createImageUrlProvider(), createDomainServices(context));
    }

    public static id.TrashManager createAlbumNotifier() {
        // The trash manager calls the trash SAPI service created by the default client provider.
        return new id.TrashManager(ProviderFactory.getDefaultClientProvider()
                .createService(com.gallavio.trash.sapi.TrashSapi.class));
    }

    /**
     * Checks the source's uploaded items against the server.
     */
    public static Callable<Boolean> createSyncController(SyncSource source) {
        // A new task on each call. Besides the media client it needs the pending-upload store for
        // the application context and the source manager.
        return new ItemValidationTask(source, getMediaClient(), PendingUploadRepository.getInstance(appContext()),
                getLocalDatabase());
    }

    public static ContentValidationHandler createContentValidation(int refreshableId) {
        // The id is resolved in the source manager before the task is built, and the task is
        // wrapped as a single validation.
        return new SingleContentValidation(new ItemValidationTask(getLocalDatabase().getSourceById(refreshableId),
                getMediaClient(), PendingUploadRepository.getInstance(appContext()), getLocalDatabase()));
    }

    /**
     * Uploads to the URL the server's system information gives, else to the server itself.
     */
    public static MediaUploader createUploadClient() {
        // Both the account info and the sync url are given to the url provider, which makes the
        // choice between them.
        return new UploadClient(ProviderFactory.getDefaultClientProvider(),
                new UploadUrlProvider(controller().getAccountInfo(), getConfiguration().getSyncUrl()));
    }

    /**
     * The terms acceptance as the server last gave it, kept in the store for a day.
     */
    public static TermsRepository createTermsRepository(Context context) {
        // A new client and cache on each call, over the plugin store.
        // getTermsAndConditionsRepository and createStartupFlow each build their own.
        return new CachedTermsAndConditionsRepository(new TermsAndConditionsClient(ProviderFactory.getClientProvider(context)),
                getDeviceInfo());
    }

    public static TermsRepository getTermsAndConditionsRepository(Context context) {
        return createTermsRepository(context);
    }

    /**
     * The startup flow: the next screen after the given one, from the account, the customization,
     * the remote switches and the terms. Only when purchaseOfferAllowed may it offer the single plan
     * (asked of the server's subscription, none while disconnected).
     */
    public static StartupIntentFactory createStartupFlow(boolean purchaseOfferAllowed, Context context) {
        Customization customization = getCustomization();
        // By default the supplier always yields false, so no plan is offered.
        BundleSupplier<Single<Boolean>> purchaseOffer = () -> Single.just(false);
        if (purchaseOfferAllowed) {
            // The disconnected test is a lambda, so the network status is read each time the
            // source is asked, not when the flow is built. The stored subscription lives in the
            // plugin store.
            purchaseOffer = new SubscriptionAvailability(new CachedSubscriptionSource(
                    new SubscriptionClient(ProviderFactory.getDefaultClientProvider()),
                    new SubscriptionRepository(getDeviceInfo()),
                    () -> NetworkStatusObserver.getInstance().getStatus() == NetworkStatus.DISCONNECTED),
                    getConfiguration());
        }
        // The e-mail request switch is a method reference on the customization, read at each use.
        // The upload scheduler brings its own gallery media store.
        return new StartupIntentFactory(getConfiguration(), customization,
                new SkipWelcomeScreenCustomization(createRemoteConfigStore(context), createRemoteConfiguration(context)),
                createUploadScheduler(context, customization), customization::isEmailRequestScreenEnabled,
                getDisplayManager(), purchaseOffer, createTermsRepository(context));
    }

    /**
     * Whether a feature a plan could unlock is active, offered through the promoted plan (the
     * stored plans' default one), or neither.
     */
    private static PremiumFeatureHookStatusProvider createPremiumFeatureHookStatusProvider() {
        // One PlansRepository is shared by the provider and its default-plan lambda, so both look
        // at the same plans.
        PlansRepository plans = PlansRepository.create();
        // The lambda runs on each check. An empty findDefaultPlan result means there is no plan to
        // promote.
        return new DefaultPremiumFeatureHookStatusProvider(getUserFeatureRepository(), plans,
                () -> plans.findDefaultPlan().isPresent());
    }

    public static SecureShareFolderFeatureCompat createCouponRepository() {
        // A new hook provider and a new plans repository on each call. getSecureLinksFeatureCompat
        // and getSecureShareFolderFeatureCompat return this same kind of object.
        return new SecureShareFolderFeatureCompat(createPremiumFeatureHookStatusProvider());
    }

    public static SecureShareFolderFeatureCompat getSecureLinksFeatureCompat() {
        return createCouponRepository();
    }

    public static SecureShareFolderFeatureCompat getSecureShareFolderFeatureCompat() {
        return createCouponRepository();
    }

    /**
     * Leads the user from the given screen to a plan upgrade: the plan choice, the external upgrade
     * or the account's storage tab.
     */
    public static SubscriptionNavigationHelper createStartupController(Optional<BaseScreen> screen) {
        // The Optional is passed unchanged, so an empty one reaches
        // SubscriptionNavigationHelper.create as is.
        return SubscriptionNavigationHelper.create(screen);
    }

    public static LabelOptions createShareToTvScreen(Context context) {
        // A new ShareToTvScreen for the context, handed out as LabelOptions.
        return new ShareToTvScreen(context);
    }

    public static ShareLauncher createIntentShareHandler(Context context) {
        // A new share launcher for the context, with the Controller.
        return new ShareLauncher(context, controller());
    }

    /**
     * Shares the app's link: with the user's consent a dynamic link that records the source.
     */
    public static ShareAppHelper createShareAppHelper(Context context) {
        // The dynamic link generator and the analytics url provider are built for the same context
        // by the private factories near the end.
        return new ShareAppHelper(createIntentShareHandler(context), getCustomization(),
                createDynamicLinkGenerator(context), createAnalyticsUrlProvider(context));
    }

    public static ShareAppHelper getShareAppHelper(Context context) {
        return createShareAppHelper(context);
    }

    public static PlansRepository2 getPlansRepository() {
        // A new PlansRepository on each call, typed as PlansRepository2.
        return PlansRepository.create();
    }

    /**
     * The edit picture feature of the user's plan.
     */
    public static EditPictureFeatureStore createUserFeatureQuery() {
        // Over the shared user feature repository. createScanStateStore and createSearchFeature
        // build their own copies of this store.
        return new EditPictureFeatureStore(getUserFeatureRepository());
    }

    /**
     * The montage feature of the user's plan: its premium-feature hook status.
     */
    public static MontagesFeatureChecker createPlanRepository() {
        return new MontagesFeatureChecker(createPremiumFeatureHookStatusProvider());
    }

    /**
     * The collage feature of the user's plan, or of the customization on servers without it.
     */
    public static CollageFeatureHookChecker createLocalMediaRepository() {
        // Besides the hook status, the account info and the customization are passed for servers
        // without the feature.
        return new CollageFeatureHookChecker(createPremiumFeatureHookStatusProvider(), controller().getAccountInfo(),
                getCustomization());
    }

    /**
     * The user's roles, read from the profile.
     */
    public static UserRoleChecker createSessionProvider(Context context) {
        // Roles come from a new profile repository on the context's client provider.
        return new UserRoleChecker(new ProfileRepositoryImpl(ProviderFactory.getClientProvider(context)));
    }

    public static PlanUpdateFactory createTaggingClientFactory(SubscriptionScreen screen) {
        // The screen and a new SubscriptionHandler for the current configuration make up the plan
        // update factory.
        return new DefaultPlanUpdateFactory(screen, new SubscriptionHandler(getConfiguration()));
    }

    /**
     * The daily pic of the day.
     */
    public static WorkScheduler createStartupWorker(Context context) {
        // The lambda captures the given context, and scheduling happens only when the returned
        // scheduler is invoked.
        return () -> AlveLinWorker.schedule(context);
    }

    /**
     * The daily check of the remote feature hints.
     */
    public static WorkScheduler createBackgroundWorker(Context context) {
        // As with createStartupWorker, nothing is enqueued until the returned scheduler is
        // invoked.
        return () -> RemoteJalriNixCheckWorker.enqueue(context);
    }

    public static LabelCollectionFactory createCollectionRepository() {
        // A new collection factory over a new LabelSapiManager.
        return new LabelCollectionFactory(LabelSapiManager.create());
    }

    /**
     * The single country of the sign-in, from the server's system information.
     */
    public static CountryCodeProvider createSignupManager() {
        // Built from the customization and the account info. getCountryCodeSelectionCustomization
        // returns the same kind of provider.
        return new SystemInfoCountryCodeProvider(getCustomization(), controller().getAccountInfo());
    }

    /**
     * The state of an item of the source: stored, uploading, saving or waiting, and why.
     */
    public static OpenItemStateResolver createMainScreenController(SyncSource source) {
        Controller controller = controller();
        // One battery controller value goes to both the forced upload store and the resolver.
        BatteryLevelControllerI batteryLevelController = createBatteryLevel();
        // Apart from the given source, the parts are the Controller's upload service and event bus
        // plus shared instances: network observer, auto-sync setting, transfer and download
        // controls, and the forced upload and download stores.
        return new OpenItemStateResolver(controller, source, controller.getUploadService(), controller.getEventBus(),
                NetworkStatusObserver.getInstance(), settings.AutoSyncNetworkSetting.getInstance(),
                transfer.TransferControlStore.Companion.getInstance(controller.getPlugin()),
                app.download.DownloadTransferControl.getInstance(),
                ForcedUploadStore.getInstance(controller.getPlugin(), batteryLevelController),
                com.gallavio.dal.ForcedDownloadStore.getInstance(), batteryLevelController);
    }

    /**
     * Starts the on-device tagging once the user is signed in.
     */
    public static app.syvebex.SyveBexApi createAppBootstrap(Context context) {
        // Alias of createTaggingJobRunner.
        return createTaggingJobRunner(context);
    }

    /**
     * Whether the terminate-service button and its options are shown.
     */
    public static ShareAppFeature createAccountLinker() {
        // Only the shared remote configuration is passed. Its defaults map already holds the
        // terminate-service button, options and url keys.
        return new RemoteTerminateServiceConfig(createRemoteConfiguration(appContext()));
    }

    /**
     * Signs in from the given screen; the retry runs when the sign-in failed and may be tried again.
     */
    public static AuthenticationController createSyncScreenController(BaseScreen screen, LoginListener listener,
                                                                      OperationCallback retry) {
        // The application context, not the screen, is given to the controller as its context. The
        // screen, listener, retry and dialogs are passed alongside.
        return new AndroidAuthenticationController(screen, controller(), listener, appContext(), retry,
                getDialogManager());
    }

    /**
     * The device's folders that can be watched for new media.
     */
    public static AbstractFolderList createLocalMediaSource(Context context) {
        // Watchable folders come from the Controller's source factory and the given context.
        return new WatchFolderSource(controller().getSourceFactory(), context);
    }

    /**
     * Finds the device's copy of a remote item among the media of the plugin's content uri; a
     * plugin whose media type has none (files) looks among the device's files.
     */
    public static LocalTwinDetector createLocalTwinDetector(Context context, MediaSourcePlugin plugin) {
        // getSourceUris returns a Vector, and only its first element is used.
        Vector<Uri> uris = plugin.getSourceUris();
        return new UriTwinDetector(context.getContentResolver(),
                uris.isEmpty() ? MediaStore.Files.getContentUri("external") : uris.firstElement());
    }

    /**
     * The remote feature hints' switch: the remote value, or its local default.
     */
    public static RemoteJalriNixCustomization createNotificationStore(Context context) {
        // The same remote-switch pair as the other customizations, for the given context.
        return new RemoteJalriNixCustomization(createRemoteConfigStore(context), createRemoteConfiguration(context));
    }

    /**
     * Fetches the remote feature hint from the customization's url; a new hint joins the round of
     * notifications and is stored.
     */
    public static RemoteJalriNixHelper createAccountAuthCache() {
        // The hint is fetched with the client that sends no authentication. The round-robin
        // handler and the hint store are new on each call.
        return new RemoteJalriNixHelper(ProviderFactory.getNotAuthenticatedProvider().getClient(),
                getCustomization().getRemoteJalriNixUrl(),
                createSearchFeature(), createDeviceStateStore(), getLocalization());
    }

    /**
     * The last remote feature hint, kept in the app's store.
     */
    public static RemoteJalriNixStore createDeviceStateStore() {
        // The plugin store is wrapped in a StoreWrapper, just as for the pic of the day.
        return new RemoteJalriNixStore(new StoreWrapper(getDeviceInfo()));
    }

    /**
     * Whether sharing the app is tracked, and the terms that say so.
     */
    public static PelnoNex getClientPelnoNex() {
        // Combines the customization with the remote switch and its local default, all through the
        // application context.
        return new ConfiguredPelnoNex(getCustomization(), createRemoteConfigStore(appContext()),
                createRemoteConfiguration(appContext()));
    }

    public static SignupPhoneAutofillCustomization createSignupPhoneAutofillCustomization() {
        // The same remote-switch pair as the other customizations, through the application
        // context.
        return new SignupPhoneAutofillCustomization(createRemoteConfigStore(appContext()),
                createRemoteConfiguration(appContext()));
    }

    public static ShareLinkViewModel createAlbumShareRequest(Context context, long linkId, String url) {
        // The link id and url come from the caller. Sharing goes through a new share launcher for
        // the context.
        return new ShareLinkViewModel(linkId, url, getSharedLinksRepository(), createIntentShareHandler(context));
    }

    /**
     * Imports documents picked on the device into the documents source.
     */
    public static ImportViewModel createLocalItemStore(Context context) {
        // 256 is the documents source's id, and the handler imports the picked files into that
        // source.
        return new ImportViewModel(new LocalItemHandler(getLocalDatabase().getSourceById(256), context));
    }

    /**
     * The manual backup of the device's pictures and videos; with the bandwidth saver on, only the
     * items it lets through.
     */
    public static ManualBackupViewModel createManualBackup(Context context, boolean bandwidthSaverActive) {
        // 2048 is used for both the media store and the importer, so the pictures listed are the
        // ones imported into that source.
        return new ManualBackupViewModel(createGalleryMediaStore(context), createManualImporter(2048, context),
                createItemChecker(bandwidthSaverActive), new GalleryItemAnalytics(analytics.AnalyticsManager.monitor));
    }

    /**
     * The manual backup of the device's music.
     */
    public static ManualBackupViewModel createMusicBackup(Context context, boolean bandwidthSaverActive) {
        // 512 is used for both the media store and the importer.
        return new ManualBackupViewModel(createMusicMediaStore(context), createManualImporter(512, context),
                createItemChecker(bandwidthSaverActive), new MusicAnalytics(analytics.AnalyticsManager.monitor));
    }

    private static ManualImporter createManualImporter(int sourceId, Context context) {
        // Imports go through a LocalItemHandler for the source with the given id, with the
        // localization for its messages.
        return new ManualImportController(new LocalItemHandler(getLocalDatabase().getSourceById(sourceId), context),
                getLocalization());
    }

    private static ItemChecker createItemChecker(boolean bandwidthSaverActive) {
        // With true, items pass a BandwidthItemChecker over a new BandwidthSaverCompat; with
        // false, a NoopItemChecker is used.
        return bandwidthSaverActive ? new BandwidthItemChecker(new BandwidthSaverCompat()) : new NoopItemChecker();
    }

    /**
     * The choice of the backup mode, which then imports the device's existing media.
     */
    public static SelectDeviceBackupViewModel createSelectDeviceBackup(Context context, Customization customization) {
        // One customization object serves both the presenter and the view model, so both see the
        // same backup modes.
        BackupModeSelectionCustomization backupModes = createUploadScheduler(context, customization);
        // The quota stream is taken once from a new quota handler when the view model is built.
        return new SelectDeviceBackupViewModel(
                new SelectDeviceBackupPresenter(backupModes, new BackupImporter(createBackupUploader(), context, controller())),
                analytics.AnalyticsManager.monitor, getLocalization(), createTokenManager().observeQuota(), backupModes);
    }

    /**
     * Opens a local item in its previewer or player.
     */
    public static MediaItemOpener getItemPlayer() {
        // A new player on each call.
        return new LocalItemPlayer();
    }

    /** Labels ids sent in one share removal request: one SAPI page. */
    private static final int MAX_LABELS_IDS_PER_REQUEST = 100;

    public static com.gallavio.android.work.label.logic.LabelsRemoveShareWorkerLogic createLabelsRemoveShareWorker(
            List<Long> labelsIds) {
        // The request limit is passed last. With a limit of 100, for example, 250 label ids need
        // at least three requests.
        return new com.gallavio.android.work.label.logic.LabelsRemoveShareWorkerLogic(labelsIds,
                new com.gallavio.android.work.label.logic.LabelsRemoveShareWorkerLogic.TableLabelsRepository(
                        controller().getLabels().getTable()),
                getLabelClient(), getLocalization(), getDisplayManager(), MAX_LABELS_IDS_PER_REQUEST);
    }

    public static LabelRepository getLabelClient() {
        // A new label client over the default client provider on each call.
        return new LabelRepository(ProviderFactory.getDefaultClientProvider());
    }

    private static SapiHandler createSapiHandler() {
        // The sync config is built from the configuration at this moment. Each label worker and
        // createTaskQueue get a fresh handler.
        Configuration configuration = getConfiguration();
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    public static LabelAddItemsWorkerLogic createLabelAddItemsWorker(Label label, List<Long> itemsIds,
                                                                     SyncSource refreshablePlugin, int runAttemptCount) {
        // The item table, label and source type all come from the given plugin. The run attempt
        // count is passed through to the logic.
        return new LabelAddItemsWorkerLogic(label, itemsIds, controller().getLabels(), refreshablePlugin.getTable(),
                runAttemptCount, createSapiHandler(), refreshablePlugin.getLabel(), refreshablePlugin.getSourceType(),
                getLocalization(), getDisplayManager());
    }

    public static LabelDeleteWorkerLogic createLabelSyncWorker(Label label, int runAttemptCount) {
        // Deleting needs both the labels table and the item-label table, and it reports to the
        // app's analytics monitor.
        return new LabelDeleteWorkerLogic(label, controller().getLabels().getTable(),
                controller().getLabels().getItemLabelTable(), runAttemptCount, createSapiHandler(),
                analytics.AnalyticsManager.monitor);
    }

    public static LabelRemoveItemsWorkerLogic createLabelRemoveItemsWorker(Label label, List<String> itemsGuids,
                                                                           SyncSource refreshablePlugin, int runAttemptCount) {
        // Items are named by guid here, not by id, and requests go through a LabelSapiManager
        // rather than a SapiHandler.
        return new LabelRemoveItemsWorkerLogic(label, itemsGuids, controller().getLabels(), runAttemptCount,
                LabelSapiManager.create(), refreshablePlugin.getLabel(), getLocalization());
    }

    public static LabelRemoveShareWorkerLogic createLabelRemoveShareWorker(Label label, int runAttemptCount) {
        // Only the labels table and the label client are needed to drop a share. Texts and screens
        // are passed for the logic's messages.
        return new LabelRemoveShareWorkerLogic(label, controller().getLabels().getTable(), runAttemptCount,
                getLabelClient(), getLocalization(), getDisplayManager());
    }

    public static LabelRenameWorkerLogic createLabelWorker(Label label, SyncSource refreshablePlugin, int runAttemptCount) {
        // A rename uses the Controller's labels, a fresh SapiHandler and the plugin's label.
        return new LabelRenameWorkerLogic(label, controller().getLabels(), runAttemptCount, createSapiHandler(),
                refreshablePlugin.getLabel(), getLocalization(), getDisplayManager());
    }

    public static LabelSetCoverWorkerLogic createLabelSetCoverWorker(Label label, long itemId, SyncSource refreshablePlugin,
                                                                     int runAttemptCount) {
        // Besides the plugin's table and label, the cover repository singleton is passed.
        return new LabelSetCoverWorkerLogic(label, itemId, controller().getLabels(), refreshablePlugin.getTable(),
                runAttemptCount, createSapiHandler(), refreshablePlugin.getLabel(), CoverRepository.getInstance(),
                getLocalization(), getDisplayManager());
    }

    /**
     * Copies family items to the user's own account.
     */
    public static ImportToMyAccountWorkerLogic createImportToMyAccountWorker(List<Long> itemsIds) {
        // Items are read from the family plugin's table. The source manager, platform settings and
        // analytics monitor are passed as well.
        return new ImportToMyAccountWorkerLogic(itemsIds, getMediaClient(), getLocalDatabase().getFamilyPlugin().getTable(),
                getLocalization(), getCustomization(), getConfiguration(), getLocalDatabase(), PlatformLocator.getSettings(),
                analytics.AnalyticsManager.monitor);
    }

    public static PostToFamilyWorkerLogic createPostToFamilyWorker(List<Long> itemsIds, SyncSource refreshablePlugin,
                                                                   int runAttemptCount) {
        // A new family repository on each call. Items are posted from the given plugin's table.
        return new PostToFamilyWorkerLogic(itemsIds, runAttemptCount, new FamilyRepositoryImpl(ProviderFactory.getDefaultClientProvider()),
                refreshablePlugin.getTable(), refreshablePlugin.getLabel(), PlatformLocator.getSettings(), getLocalization());
    }

    public static RemoveFromFamilyWorkerLogic createRemoveFromFamilyWorker(List<Long> itemsIds, int runAttemptCount) {
        // The family plugin is read once and gives both its table and itself to the logic.
        app.family.FamilyPlugin familyPlugin = getLocalDatabase().getFamilyPlugin();
        return new RemoveFromFamilyWorkerLogic(itemsIds, runAttemptCount, new FamilyRepositoryImpl(ProviderFactory.getDefaultClientProvider()),
                familyPlugin.getTable(), familyPlugin, getLocalization(), PlatformLocator.getSettings());
    }

    /**
     * On-device tagging of the user's pictures: each uploaded picture, and the earlier ones in
     * batches, when the plan, the server and the remote switch allow it.
     */
    public static SyveBexApi createTaggingJobRunner(Context context) {
        // The customization and consent dates are built once here and shared by the service and
        // its batch monitor. The batch analytics object also goes to both.
        SyveBexCustomization customization = createSyveBexCustomization(context);
        TaggingUserConsentDateRepository consentDates = createTaggingConsentDates(context);
        ClientBatchTaggingAnalytics batchAnalytics = createBatchTaggingAnalytics();
        return new SyveBexService(customization, ClientSingleTaggingWorker.getScheduler(),
                ClientBatchTaggingWorker.getScheduler(), consentDates,
                createBatchTaggingMonitor(batchAnalytics, consentDates, customization), batchAnalytics,
                context.getApplicationContext());
    }

    public static SyveBexCustomization createSyveBexCustomization(Context context) {
        // Tagging switches come from the account info, the user features and the remote switches
        // with their defaults.
        return new SyveBexCustomization(controller().getAccountInfo(), getUserFeatureRepository(),
                createRemoteConfigStore(context), createRemoteConfiguration(context));
    }

    public static TaggingUserConsentDateRepository createTaggingConsentDates(Context context) {
        // Consent dates come from the server's consent API and are kept in the plugin store.
        // Failures are reported as non-fatal under ClientTagging.
        return new TaggingUserConsentDateRepository(new ConsentSourceImpl(ProviderFactory.getClientProvider(context)),
                getDeviceInfo(), NonFatalError.create("ClientTagging", "consent date"));
    }

    private static ClientBatchTaggingAnalytics createBatchTaggingAnalytics() {
        // Batch analytics report to the app's monitor, with non-fatal errors under
        // ClientBatchTagging.
        return new ClientBatchTaggingAnalytics(analytics.AnalyticsManager.monitor,
                NonFatalError.create("ClientBatchTagging", "batch"));
    }

    /**
     * The gallery's uploaded pictures of the user, with their tagging state.
     */
    private static TaggingItemsRepository createTaggingItemsRepository() {
        // The lambda reads the user id at each use, not when the repository is made, so it follows
        // the current profile.
        return new ClientBatchTaggingItemsRepositoryFromMetadata(getLocalDatabase().getSourceById(2048).getTable(),
                () -> getProfileHelper(appContext()).getUserId());
    }

    public static ClientBatchTaggingItemsRepositoryWrapper createTaggingItemsQueue(
            TaggingUserConsentDateRepository consentDates, SyveBexCustomization customization) {
        // The wrapper joins the gallery items with the consent dates and the tagging
        // customization.
        return new ClientBatchTaggingItemsRepositoryWrapper(createTaggingItemsRepository(), consentDates, customization);
    }

    private static ClientBatchTaggingMonitor createBatchTaggingMonitor(ClientBatchTaggingAnalytics batchAnalytics,
            TaggingUserConsentDateRepository consentDates, SyveBexCustomization customization) {
        // The monitor's state store is kept in the plugin store.
        return new ClientBatchTaggingMonitor(batchAnalytics, createTaggingItemsQueue(consentDates, customization),
                new BatchTaggingStateStore(getDeviceInfo()));
    }

    /**
     * Tags one uploaded picture; it is tried again up to the customization's failures limit.
     */
    public static ClientSingleTaggingWorkerLogic createSyveBexWorkerLogic(Context context) {
        // A new customization is built for each worker run.
        SyveBexCustomization customization = createSyveBexCustomization(context);
        // Tagging and upload failures get separate non-fatal reporters, so they are told apart.
        // Both retry limits are the customization's getMaxFailures.
        return new ClientSingleTaggingWorkerLogic(createTaggingItemsRepository(),
                createClientTagsGenerator(context, NonFatalError.create("ClientSingleTagging", "tagging")),
                getMediaClient(), NonFatalError.create("ClientSingleTagging", "upload"),
                customization.getMaxFailures(), customization.getMaxFailures());
    }

    /**
     * Tags the earlier pictures, one page of the customization's batch size at a time.
     */
    public static TaggingRetryPolicy createSyveBexPeriodicWorkerLogic(Context context) {
        // A batch run builds its own customization, consent dates, analytics and monitor, apart
        // from those of createTaggingJobRunner.
        SyveBexCustomization customization = createSyveBexCustomization(context);
        TaggingUserConsentDateRepository consentDates = createTaggingConsentDates(context);
        return new ClientBatchTaggingWorkerLogic(createTaggingItemsQueue(consentDates, customization),
                new ClientBatchTaggingItemBitmapProvider(createImageUrlProvider(), createDomainServices(context)),
                createClientTagsGenerator(context, NonFatalError.create("ClientBatchTagging", "tagging")),
                getMediaClient(), createBatchTaggingMonitor(createBatchTaggingAnalytics(), consentDates, customization),
                getConfiguration(), customization.getBatchSize());
    }

    public static TagRecognizer createClientTagsGenerator(Context context, NonFatalErrorReporter nonFatalError) {
        // The ML Kit generator takes thumbnails from a ThumbnailLoader, plus the remote
        // configuration and the given error reporter.
        return new MLKitClientTagsGenerator(ThumbnailLoader.create(context, analytics.AnalyticsManager.monitor),
                createRemoteConfiguration(context), nonFatalError, context);
    }

    public static FaceDetectionProgressSource createClientFaceDetector(Context context, NonFatalErrorReporter nonFatalError) {
        // The face detector uses the same kind of thumbnail loader but gets no remote
        // configuration.
        return new MLKitClientFaceDetector(ThumbnailLoader.create(context, analytics.AnalyticsManager.monitor),
                nonFatalError, context);
    }

    /**
     * Runs the face detection of an uploaded picture, when the server and the remote switch allow it.
     */
    public static FaceDetectionRequester createFaceDetectionLogic(Context context) {
        // Detection is scheduled through the face detection worker's scheduler. The customization
        // combines the account info with the remote switch and its default.
        return new ClientFaceDetectionRunner(ClientFaceDetectionWorker.getScheduler(),
                new ClientFaceDetectionCustomization(controller().getAccountInfo(), createRemoteConfigStore(context),
                        createRemoteConfiguration(context)),
                context.getApplicationContext());
    }

    /**
     * Detects the faces of one uploaded picture; tried as often as a label change is.
     */
    public static FaceDetectionWorker createClientFaceDetectionWorkerLogic(Context context) {
        // Detection and upload failures get separate reporters. Both limits are MAX_RUN_ATTEMPTS,
        // which is 5.
        return new ClientFaceDetectionWorkerLogic(
                createClientFaceDetector(context, NonFatalError.create("ClientFaceDetection", "detection")),
                getMediaClient(), NonFatalError.create("ClientFaceDetection", "upload"),
                MAX_RUN_ATTEMPTS, MAX_RUN_ATTEMPTS);
    }

    /**
     * As the label workers, which stop after five runs.
     */
    private static final int MAX_RUN_ATTEMPTS = 5;

    /**
     * The round of feature notifications: each enabled feature hint in turn.
     */
    public static RoundRobinNotificationHandler createSearchFeature() {
        // The round draws on the Controller, a new face feature manager, a new edit-picture store
        // and the remote switches.
        return new RoundRobinNotificationHandler(controller(), getFaceFeatureCompat(), createUserFeatureQuery(),
                createRemoteConfiguration(appContext()));
    }

    /**
     * Whether the edit picture hint follows the marketing carousel: the remote value, or its local default.
     */
    public static EditPictureJITTCustomization createEditPictureCustomization() {
        // The same remote-switch pair, through the application context.
        return new EditPictureJITTCustomization(createRemoteConfigStore(appContext()), createRemoteConfiguration(appContext()));
    }

    public static imaging.ItemImageHelper createInstantShareService(Context context) {
        // Alias of getItemImageHelper.
        return getItemImageHelper(context);
    }

    /**
     * The puzzle notification, shown until the puzzle was played.
     */
    public static PuzzleNotifier createPuzzleFeature() {
        // The puzzle state lives in the plugin store, and notifications go through the
        // Controller's notification controller.
        return new PuzzleNotificationHandler(getDeviceInfo(), controller().getNotificationController());
    }

    public static CountryCodeProvider getCountryCodeSelectionCustomization() {
        // Alias of createSignupManager.
        return createSignupManager();
    }

    public static ActivationRepository getActivateUserClient() {
        // Activation and the validation client below both use the server provider, not the
        // context's client provider.
        return new ActivationRepositoryImpl(ProviderFactory.getServerProvider());
    }

    public static PhoneActivationRepository getValidateUserClient() {
        return new ValidateRepositoryImpl(ProviderFactory.getServerProvider());
    }

    public static BitmapFetcher getCaptchaManager(Context context) {
        // The captcha bitmap comes through the server provider, with the shared image loader.
        return new BitmapFetcher(ProviderFactory.getServerProvider(), createDomainServices(context));
    }

    public static signup.SignupService getMobileSignupClient(Context context) {
        // Signup uses the context's client provider.
        return new RestSignupService(ProviderFactory.getClientProvider(context));
    }

    public static SystemInformation getSystemInformationModel() {
        // The system information as the Controller holds it at the time of the call.
        return controller().getSystemInformation();
    }

    /**
     * What the share screen offers: shared albums and sets, shared folders and shared links.
     */
    public static ShareScreenViewModel createShareManager() {
        // Every part is new on each call: collaborative labels over the Controller's labels,
        // folders over a new folder repository and the media client, and links from
        // getSharedLinksRepository.
        return new ShareScreenViewModel(new CollaborativeLabelsManager(controller().getLabels()),
                new FoldersViewRepository(new SearchFoldersRepository(), new FileDeleter(), new FileDownloader(),
                        getMediaClient(), getFolderClient(), new AppNameProvider()),
                getSharedLinksRepository());
    }

    /**
     * The pic of the day: a fresh stored one, else the server's, else a stored one, else one made
     * from a random local picture; its bitmap is kept on disk.
     */
    public static AlveLinInteractor createPhotoMetadataLoader() {
        // Every part uses the application context, whatever screen asks.
        Context context = appContext();
        // The repository stores the pic of the day in the plugin store. The loader pairs a disk
        // cache with a generator built from thumbnail urls, the image loader and the content
        // resolver. LocalAlveLinProvider picks from the media store, and AlveLinLoader2 asks the
        // server.
        return new AlveLinInteractor(new AlveLinRepository(new StoreWrapper(getDeviceInfo())), context,
                new AlveLinLoader(new DiskBitmapCache(context), new AlveLinBitmapGenerator(createImageUrlProvider(),
                        createDomainServices(context), context.getContentResolver(),
                        new AlveLinBitmapGenerator.ContentUtilsWrapper())),
                new LocalAlveLinProvider(new MediaStoreImageProvider(UriResolver.Companion.create(context))),
                new AlveLinLoader2(getMediaClient()));
    }

    public static AlveLinDiscardController createBackupSink(BaseScreen screen) {
        // Builds its own interactor, so it shares no state with the other pic-of-the-day
        // controllers except through the store.
        return new AlveLinDiscardController(screen, createPhotoMetadataLoader(), getDisplayManager());
    }

    public static AlveLinGoToDateController createUploadQueue() {
        // Also gets a new interactor of its own.
        return new AlveLinGoToDateController(createPhotoMetadataLoader());
    }

    /**
     * Saves the pic of the day in the user's gallery: the server's picture as an item, a local one
     * through an import of its file.
     */
    public static AlveLinImportController createAlveLinScheduler(Context context) {
        // The image importer writes into source 2048, the gallery. The feature usage observer is a
        // singleton.
        return new AlveLinImportController(getDisplayManager(), getLocalization(),
                new AlveLinImportController.RefreshableMetadataTable(getLocalDatabase()), createPhotoMetadataLoader(),
                new AlveLinImporter(getMediaClient()), new AlveLinLoader2(getMediaClient()),
                new AlveLinImageImporter(new LocalItemHandler(getLocalDatabase().getSourceById(2048), context)),
                FeatureUsageObserver.getInstance());
    }

    /**
     * Opens the TV panel in a web view, at the customization's request url with the user's phone
     * number from the sign-in token.
     */
    public static TvPanelAction getTvPanelHelper(Activity activity) {
        // The phone number is supplied by a lambda, so it is read each time the url is built.
        return new TvPanelLauncher(new MsisdnUrlBuilder(getCustomization(), () -> {
            // A sync config is built only to read its token. Without a token the number is null.
            auth.Token token = getConfiguration().buildSyncConfig().getToken();
            return token != null ? token.getMsisdn() : null;
        }), BaseWebView.getIntentBuilder(), activity, getLocalization(), createActivityTracker());
    }

    /**
     * Tells the user about collages once enough new pictures came in and the plan offers them, at
     * most once in a silent period, which a created collage shortens.
     */
    public static CollageNotifier createCollageFeature() {
        // New pictures are counted from the gallery source's table (2048). The preferences are
        // kept in the plugin store, and the default discovery options are used.
        return new CollageNotifier(
                CollageFeatureDiscoveryGalleryRepository.create(getLocalDatabase().getSourceById(2048).getTable()),
                new CollageNotificationScheduler(), NonFatalError.create("CollageNotifier", "collage notification"),
                createLocalMediaRepository(), CollageNotifierPreferences.create(getDeviceInfo()),
                CollageFeatureDiscoveryOptions.createDefault());
    }

    /**
     * Invites the user to share the app, a week after the first launch, when the remote switch
     * allows it.
     */
    public static InviteToShare createInviteToShare(Activity activity) {
        // The activity gives the context for the remote-switch customization and its defaults.
        return new InviteToShare(activity, getDisplayManager(), getConfiguration(), getLocalization(),
                analytics.AnalyticsManager.monitor,
                new ShareAppCustomization(createRemoteConfigStore(activity), createRemoteConfiguration(activity)));
    }

    /**
     * The gallery's source, whose pictures the puzzle's photo picker lists.
     */
    public static SyncSource getGalleryRefreshable() {
        // The source manager's own source for id 2048, the same one the other gallery factories
        // use.
        return getLocalDatabase().getSourceById(2048);
    }

    /**
     * The puzzle's pictures: the item shared under a challenge key, and the key of a picture's new
     * share link.
     */
    public static PuzzleMediaSource getPuzzleMediaSetProvider() {
        // For each guid the lambda builds media set links over a one-element list holding that
        // guid.
        return new PuzzleMediaSource(guid -> new MediaSetLinks(Collections.singletonList(guid), getMediaClient(),
                PlatformLocator.getFeatures()), getSharedLinksRepository());
    }

    private static DynamicLinkGenerator createDynamicLinkGenerator(Context context) {
        // The link prefix and app ids come from the remote switches with their local defaults.
        return new DynamicLinkHelper(new RemoteDynamicLinkCustomization(createRemoteConfigStore(context),
                createRemoteConfiguration(context)));
    }

    private static AnalyticsUrlProvider createAnalyticsUrlProvider(Context context) {
        // The analytics url comes from the encoded sync url and the context's resources.
        return new DynamicLinkAnalyticsUrl(getConfiguration().getEncodedSyncUrl(), context.getResources());
    }

    /**
     * Shares a puzzle challenge's link through the share sheet.
     */
    public static PuzzleLinkHelper getPuzzleChallengeController(Activity activity) {
        // Uses the same share launcher and link pair as createShareAppHelper, plus the
        // localization and the configuration.
        return new PuzzleLinkHelper(createIntentShareHandler(activity), getLocalization(), getConfiguration(),
                createDynamicLinkGenerator(activity), createAnalyticsUrlProvider(activity));
    }

    public static ShareAppHelper getInviteController(Activity activity) {
        // Reaches createShareAppHelper through getShareAppHelper.
        return getShareAppHelper(activity);
    }

    /**
     * The lock screen's pictures: the favourite ones (media/picture get) with the media server's
     * url; none when the server can't be asked.
     */
    public static MetadataSource createTaskQueue() {
        // The returned source queries the server each time it is called, not when it is created.
        return () -> {
            try {
                // The only query parameter is favorite=true, sent as POST with the two null
                // arguments.
                json.JsonObject response = createSapiHandler().query("media/picture", "get",
                        new java.util.Vector<>(Collections.singletonList("favorite=true")), null, null, "POST");
                // Only the response's data object is mapped into a MetadataResponse, using Gson.
                return new com.google.gson.Gson().fromJson(response.getJsonObject("data").toString(),
                        MetadataResponse.class);
            } catch (Exception e) {
                // Any exception, from the query or from parsing, ends here. The cause is logged
                // with the ServiceProvider tag.
                com.gallavio.util.Logger.errorWithCause("ServiceProvider", "Cannot fetch the favourite pictures", e);
                // After an exception, callers get an empty MetadataResponse, meaning no pictures,
                // rather than an error.
                return new MetadataResponse();
            }
        };
    }
}
