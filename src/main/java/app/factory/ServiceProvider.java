package app.factory;

import android.app.Activity;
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
import functional.Mapper;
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

    /**
     * Device pictures and videos, minus those the gallery source already holds, limited to the
     * file types of the gallery's media type plugins.
     */
    public static MediaStoreRepository createGalleryMediaStore(Context context) {
        BaseSource source = controller().getTaskQueue().getSyncSourceById(2048);
        return new GalleryMediaStoreProvider(new MediaContentProviderQuery(context),
                new RefreshableTableItemsProvider(source), new MediaStoreItemSupportedFilterCompat(pluginsOf(source)));
    }

    private static List<MediaTypePlugin> pluginsOf(BaseSource source) {
        List<MediaTypePlugin> plugins = new ArrayList<>();
        for (String type : source.getSupportedTypes()) {
            plugins.add(MediaTypePluginManager.getPlugin(type));
        }
        return plugins;
    }

    /**
     * Device music, minus what the music source already holds, limited to the file types of the
     * music source's media type plugins.
     */
    public static MediaStoreRepository createMusicMediaStore(Context context) {
        BaseSource source = controller().getTaskQueue().getSyncSourceById(512);
        return new MusicMediaStoreProvider(new MediaContentProviderQuery(context),
                new RefreshableTableItemsProvider(source), new MediaStoreItemSupportedFilterCompat(pluginsOf(source)));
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
    /** The onboarding carousel's view model: sign-in choices from the customization, texts from the storage. */
    public static onboarding.OnboardingViewModel createOnboardingViewModel(onboarding.OnboardingAssetsDrawables assetsDrawables) {
        Controller controller = Controller.getInstance();
        return new onboarding.OnboardingViewModel(assetsDrawables,
                new onboarding.CustomizedSignInDialog(controller.getCustomization(), controller.getStorage()),
                controller.getStorage(), controller.getConfiguration(), analytics.AnalyticsManager.monitor);
    }

    public static ProfilePhotoLoader getPhotoLoader(Context context) {
        return new ServerProfilePhotoLoader(getConfiguration().getSyncUrl(), createDomainServices(context));
    }

    public static ProfilePhotoLoader createPhotoUploadStore(Context context) {
        return getPhotoLoader(context);
    }

    /**
     * One e-mail repository per app, over the profile e-mail API and the profile's stored e-mails.
     */
    public static EmailRepository getUserEmailRepository(Context context) {
        return UserEmailRepository.getOrCreate(new EmailRepositoryImpl(ProviderFactory.getClientProvider(context)),
                new ProfileEmailStore(getProfileHelper(context)));
    }

    public static EmailRepository createRemoteSyncManager(Context context) {
        return getUserEmailRepository(context);
    }

    public static EmailValidationPresenter getUserEmailValidationConfirm(Activity activity) {
        return new EmailValidationPresenter(activity, getUserEmailRepository(activity), getDisplayManager(),
                getLocalization(), getDialogManager(), PlatformLocator.getFeatures());
    }

    public static TakePhotoCustomization createTakePhotoCustomization() {
        return new TakePhotoCustomization(createRemoteConfigStore(appContext()), createRemoteConfiguration(appContext()));
    }

    public static UserFeatureManager createFaceRecognitionFeature() {
        return new UserFeatureManager(new FeatureSapiClient(ProviderFactory.getDefaultClientProvider()),
                getUserFeatureRepository());
    }

    public static UserFeatureManager createScenesFeature() {
        return createFaceRecognitionFeature();
    }

    /** The face recognition feature of the account: its status and its activation. */
    public static app.feature.UserFeatureManager getFaceFeatureCompat() {
        return new app.feature.UserFeatureManager(UserFeature.FACERECOGNITION, getUserFeatureRepository(),
                createFaceRecognitionFeature());
    }

    /** The scenes (tagging) feature of the account: its status and its activation. */
    public static app.feature.UserFeatureManager getScenesFeatureCompat() {
        return new app.feature.UserFeatureManager(UserFeature.SCENES, getUserFeatureRepository(),
                createScenesFeature());
    }

    public static NotificationTriggerProvider createScanStateStore() {
        return new NotificationTriggerProvider2(getCustomization(), createFaceRecognitionFeature(),
                new EditPictureFeatureStore(getUserFeatureRepository()), createRemoteConfiguration(appContext()));
    }

    public static PhotoScannerFeatureCompat createPhotoScannerFeature() {
        return new PhotoScannerFeatureCompat(controller().getAccountInfo(), getUserFeatureRepository(),
                createRemoteConfiguration(appContext()), getCustomization());
    }

    public static AccountQuotaHandler createAccountQuotaHandler() {
        return createTokenManager();
    }

    public static imaging.ItemImageHelper getItemImageHelper(Context context) {
        return new imaging.ItemImageHelper(createImageUrlProvider(), createDomainServices(context));
    }

    public static id.TrashManager createAlbumNotifier() {
        return new id.TrashManager(ProviderFactory.getDefaultClientProvider()
                .createService(com.gallavio.trash.sapi.TrashSapi.class));
    }

    /**
     * Checks the source's uploaded items against the server.
     */
    public static Callable<Boolean> createSyncController(SyncSource source) {
        return new ItemValidationTask(source, getMediaClient(), PendingUploadRepository.getInstance(appContext()),
                getLocalDatabase());
    }

    public static ContentValidationHandler createContentValidation(int refreshableId) {
        return new SingleContentValidation(new ItemValidationTask(getLocalDatabase().getSourceById(refreshableId),
                getMediaClient(), PendingUploadRepository.getInstance(appContext()), getLocalDatabase()));
    }

    /**
     * Uploads to the URL the server's system information gives, else to the server itself.
     */
    public static MediaUploader createUploadClient() {
        return new UploadClient(ProviderFactory.getDefaultClientProvider(),
                new UploadUrlProvider(controller().getAccountInfo(), getConfiguration().getSyncUrl()));
    }

    /**
     * The terms acceptance as the server last gave it, kept in the store for a day.
     */
    public static TermsRepository createTermsRepository(Context context) {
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
        BundleSupplier<Single<Boolean>> purchaseOffer = () -> Single.just(false);
        if (purchaseOfferAllowed) {
            purchaseOffer = new SubscriptionAvailability(new CachedSubscriptionSource(
                    new SubscriptionClient(ProviderFactory.getDefaultClientProvider()),
                    new SubscriptionRepository(getDeviceInfo()),
                    () -> NetworkStatusObserver.getInstance().getStatus() == NetworkStatus.DISCONNECTED),
                    getConfiguration());
        }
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
        PlansRepository plans = PlansRepository.create();
        return new DefaultPremiumFeatureHookStatusProvider(getUserFeatureRepository(), plans,
                () -> plans.findDefaultPlan().isPresent());
    }

    public static SecureShareFolderFeatureCompat createCouponRepository() {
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
        return SubscriptionNavigationHelper.create(screen);
    }

    public static LabelOptions createShareToTvScreen(Context context) {
        return new ShareToTvScreen(context);
    }

    public static ShareLauncher createIntentShareHandler(Context context) {
        return new ShareLauncher(context, controller());
    }

    public static PlansRepository2 getPlansRepository() {
        return PlansRepository.create();
    }

    /**
     * The edit picture feature of the user's plan.
     */
    public static EditPictureFeatureStore createUserFeatureQuery() {
        return new EditPictureFeatureStore(getUserFeatureRepository());
    }
}
