package app.factory;

import android.content.Context;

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
import app.folder.FolderRepository;
import app.folder.FolderRepositoryImpl;
import app.localization.MessageResolver;
import app.media.MediaApi;
import app.navigation.DefaultLauncher;
import app.navigation.Launcher;
import app.network.ProviderFactory;
import app.plugins.SourceManager;
import app.sharedlinks.SharedLinkRepository;
import app.sharedlinks.SharedLinkRepositoryFactoryKt;
import app.store.BaseStore;

import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.CertificateTransparencyCustomization;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlanUpgradePolicy;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ShareToTvCustomization;
import com.gallavio.client.controller.StatusCheck;
import com.gallavio.client.controller.SubscriptionFeatures;
import com.gallavio.client.customization.Customization;
import com.gallavio.configuration.RemoteConfig;
import com.gallavio.configuration.RemoteConfigKey;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.manualbackup.MediaStoreRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.domain.service.ThumbnailUrlProvider;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.subscription.model.Plan;
import com.gallavio.uploadall.ConfigImportStatus;
import com.gallavio.uploadall.ImportStatus;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.HashMap;
import java.util.Map;

import config.ConfigProvider;
import crouton.CroutonApi;
import data.dorlevan.MediaSharedLinkRepository;
import data.dorlevan.MediaSharedLinkRepositoryFactoryKt;
import functional.BundleSupplier;
import functional.Mapper;
import subscription.FirstActivablePlanExtractor;
import subscription.PlanDescriptionFormatter;
import crouton.CroutonManager;


/**
 * The app's service locator: screens, workers and controllers get their services here instead of
 * building them. create* methods give a new object on each call, unless the service is one per app
 * (then the one instance is kept here); get* methods hand out the instance the Controller holds.
 */
public final class ServiceProvider {

    private static RemoteConfig remoteConfig;

    private ServiceProvider() {
    }

    private static Controller controller() {
        return Controller.getInstance();
    }

    private static Context appContext() {
        return ((PlatformEnvironmentImpl) PlatformEnvironment.getEnvironment()).getContext();
    }

    public static Launcher createActivityTracker() {
        return new DefaultLauncher();
    }

    public static ScreenNavigator getDisplayManager() {
        return controller().getConnectionProvider();
    }

    public static ScreenNavigator getAppSettings() {
        return getDisplayManager();
    }

    public static DialogHelper getDialogManager() {
        return PlatformLocator.getDialogs();
    }

    public static DialogHelper getNetworkStack() {
        return getDialogManager();
    }

    public static MessageResolver getLocalization() {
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
        return controller().getTaskQueue();
    }

    public static SourceManager getRefreshablePluginManager() {
        return getLocalDatabase();
    }

    public static ProfileHelper getProfileHelper(Context context) {
        return controller().getProfileHelper();
    }

    public static ProfileHelper createProfileHelper(Context context) {
        return getProfileHelper(context);
    }

    public static BandwidthSaverController getBandwidthSaverController() {
        return controller().getBandwidthSaver();
    }

    public static BandwidthSaverController createBandwidthController() {
        return getBandwidthSaverController();
    }

    public static ServerCaps getServerCaps() {
        return ServerCaps.fromController(controller());
    }

    public static ServerCaps getServerCapabilities() {
        return getServerCaps();
    }

    public static NewHighlightsRepository getPhotoStore() {
        return NewHighlightsRepository.getInstance();
    }

    public static MediaApi getMediaClient() {
        return ProviderFactory.getMediaProvider();
    }

    public static MediaApi getAnalytics() {
        return getMediaClient();
    }

    public static AccountQuotaHandler createTokenManager() {
        return new AccountQuotaHandler(getMediaClient(), getConfiguration());
    }

    public static FolderRepository getFolderClient() {
        return new FolderRepositoryImpl(ProviderFactory.getDefaultClientProvider());
    }

    public static FolderRepository createTelemetry() {
        return getFolderClient();
    }

    public static BaseStore getDeviceInfo() {
        return controller().getPlugin();
    }

    public static BatteryLevelControllerI createBatteryLevel() {
        return BatteryLevelController.getInstance(appContext(), getCustomization().getBatteryLevelThreshold());
    }

    public static CroutonApi createBandwidthProbe() {
        return new CroutonManager();
    }

    public static RemoteConfigDefaults createRemoteConfigStore(Context context) {
        return new RemoteConfigDefaults(context.getApplicationContext());
    }

    /**
     * One remote configuration per app: the first call builds it over the local defaults.
     */
    public static synchronized RemoteConfig createRemoteConfiguration(Context context) {
        if (remoteConfig == null) {
            remoteConfig = RemoteConfig.Companion.create(defaultValues(createRemoteConfigStore(context)));
        }
        return remoteConfig;
    }

    private static Map<String, Object> defaultValues(RemoteConfigDefaults defaults) {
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
        return new CertificateTransparencyCustomization(createRemoteConfigStore(context), createRemoteConfiguration(context));
    }

    public static SubscriptionFeatures createPhotoSyncController() {
        return PlanUpgradePolicy.create();
    }

    public static ImportStatus createBackupUploader() {
        return new ConfigImportStatus(getConfiguration(), getMediaClient());
    }

    public static ThumbnailUrlProvider createImageUrlProvider() {
        return new ImageUrlProvider(getConfiguration());
    }

    public static Launcher getNavigationManager() {
        return createActivityTracker();
    }

    public static Configuration getConnectionManager() {
        return getConfiguration();
    }

    public static MediaStoreRepository createGalleryMediaStore(Context context) {
        return ProviderFactory.getGalleryMediaStoreProvider(context);
    }

    public static MediaStoreRepository createMusicMediaStore(Context context) {
        return ProviderFactory.getMusicMediaStoreProvider(context);
    }

    public static ImageLoader createDomainServices(Context context) {
        return PicassoImageLoader.getInstance(context.getApplicationContext(), ProviderFactory.getProvider(context));
    }

    public static BackupModeSelectionCustomization createUploadScheduler(Context context, Customization customization) {
        return new BackupModeSelectionCustomization(customization, getDeviceInfo(), createRemoteConfigStore(context),
                createRemoteConfiguration(context), createGalleryMediaStore(context));
    }

    public static BaseStore getStore() {
        return getDeviceInfo();
    }

    public static FeatureFlags getNetworkStatus() {
        return PlatformLocator.getFeatures();
    }

    public static MediaSharedLinkRepository getDorleVanClient() {
        return MediaSharedLinkRepositoryFactoryKt.createRepository(ProviderFactory.getDefaultClientProvider());
    }

    public static SharedLinkRepository getSharedLinksRepository() {
        return SharedLinkRepositoryFactoryKt.create(getDorleVanClient(), getMediaClient());
    }

    public static ConfigProvider getMobileConnectRepository() {
        return new ConfigProvider(getCustomization());
    }

    public static TokenValidator getMobileConnectController() {
        return new RetrofitTokenValidator(ProviderFactory.getNotAuthenticatedProvider().getClient(),
                getConfiguration().getEncodedSyncUrl());
    }

    public static BundleSupplier<Single<Plan>> getSubscriptionRepository() {
        return new FirstActivablePlanExtractor(new SubscriptionHandler(getConfiguration()));
    }

    /**
     * Buying a plan is saving it as the subscription on the server.
     */
    public static BundleSupplier<Mapper<Plan, Completable>> getSubscriptionManager() {
        return () -> plan -> new SubscriptionHandler(getConfiguration()).saveSubscriptionAsync(plan);
    }

    public static Mapper<Plan, String> getSubscriptionAnalytics() {
        return PlanDescriptionFormatter.create(getLocalization());
    }

    /**
     * Whether sharing to a TV is offered: the remote switch, or its local default.
     */
    public static StatusCheck createBackupOptions() {
        return new ShareToTvCustomization(createRemoteConfigStore(appContext()), createRemoteConfiguration(appContext()));
    }

    public static FeatureRepository getUserFeatureRepository() {
        return UserFeatureRepository.getInstance2();
    }
}
