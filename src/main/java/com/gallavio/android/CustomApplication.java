/*
 * Bootstraps the process once in onCreate: remote configuration, certificate transparency, a light
 * theme, the default locale, analytics, the platform database and optional custom font and
 * StrictMode come first, then the AppsFlyer, Swrve and Adjust SDKs, each only when its keys are
 * present in AndroidCustomization. One customization instance is shared by the three SDK
 * initializers, while initPlatform reads its own. Locale, native library and Swrve failures are
 * caught and logged instead of stopping startup, and super.onCreate runs last.
 */
package com.gallavio.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.client.controller.CertificateTransparencyProvider;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Logger;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.StringUtil;
import com.swrve.sdk.SwrveNotificationConfig;
import com.swrve.sdk.config.SwrveStack;
import com.swrve.sdk.SwrveSDK;

import app.collage.MontageSdk;
import app.contacts.sync.ContactsSyncManager;
import app.dialog.PlatformEnvironment;
import app.factory.ServiceProvider;
import config.keys.KeyConstants;
import java.util.Optional;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import com.swrve.sdk.config.SwrveConfig;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Locale;
import java.util.Map;

public class CustomApplication extends MultiDexApplication {

    @Override
    public void onCreate() {

        Context context = getApplicationContext();
        // Created before any init step and handed to the AppsFlyer, Swrve and Adjust setup below.
        AndroidCustomization customization = new AndroidCustomization(context);

        initCore(context);

        CertificateTransparencyProvider.install(context,
                ServiceProvider.createCertificateTransparency(context));

        // Forces light mode for every activity whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Runs before analytics and platform setup, so code after this line sees a
        // Locale.getDefault() built from the locale_language and locale_country resources.
        setDefaultLocale();
        AnalyticsConfig.Companion.initAnalytics(context);
        AppInitializer.preInit(context);
        initPlatform(context);

        MontageSdk.init(context, KeyConstants.MONTAGE_KEYS);

        if (useCustomFont()) {
            initCalligraphy();
        }

        if (useStrictMode()) {
            enableStrictModeDeferred();
        }

        initRxErrorHandler();
        ContactsSyncManager.setResetCallback(AppInitializer::getInstance);

        initAppsFlyer(context, customization);
        initSwrve(context, customization);

        initAdjust(customization);

        loadNativeImageProcessor();

        super.onCreate();
    }

    /**
     * Sets up the remote configuration.
     *
     * @param appContext Application context
     */
    public void initCore(Context appContext) {
        ServiceProvider.createRemoteConfiguration(appContext);
    }

    private void loadNativeImageProcessor() {
        try {
            // A load failure is recorded as a non-fatal error and startup goes on without the
            // native library.
            System.loadLibrary("NativeImageProcessor");
        } catch (Throwable e) {
            NonFatalError.create("CustomApplication",
                    "loadNativeImageProcessor").recordException(e);
        }
    }

    private void setDefaultLocale() {
        try {
            String language = getApplicationContext().getString(R.string.locale_language);
            String country = getApplicationContext().getString(R.string.locale_country);
            // Changes the default locale for the whole process, which AndroidLocalization's
            // Formatter instances also read through Locale.getDefault().
            Locale.setDefault(new Locale(language, country));
        } catch (Throwable t) {
            // On any failure the system default locale stays in place; it is only logged.
            Logger.errorWithCause(CustomApplication.class.getSimpleName(),
                    CustomApplication::defaultLocaleFailedMessage, t);
        }
    }

    private void initCalligraphy() {
        // ViewPump is global, so every inflated view passes through the CalligraphyInterceptor;
        // customFont.ttf is the default font and the fontPath attribute can name another per view.
        ViewPump.init(ViewPump.builder().
                addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("customFont.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    private void initRxErrorHandler() {
        // Errors RxJava cannot deliver to a subscriber go to the app's ErrorHandler instead of the
        // default, which passes them to the thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(new com.gallavio.util.rx.ErrorHandler());
    }

    private boolean useCustomFont() {
        return getResources().getBoolean(R.bool.use_custom_font);
    }

    private boolean useStrictMode() {
        return getResources().getBoolean(R.bool.use_strict_mode);
    }

    private static void enableStrictModeDeferred() {
        // Handler() binds to the current thread's looper, the main thread during onCreate; the
        // task runs when that looper next handles messages, ahead of anything already queued, and
        // since a thread policy applies only to the thread that sets it, the main thread is the
        // one checked.
        new Handler().postAtFrontOfQueue(CustomApplication::applyStrictModePolicy);
    }

    private static void applyStrictModePolicy() {
        // Thread checks only log violations; nothing is thrown.
        StrictMode.ThreadPolicy.Builder threadBuilder = new StrictMode.ThreadPolicy.Builder();
        threadBuilder.detectAll();
        threadBuilder.penaltyLog();
        StrictMode.ThreadPolicy threadPolicy = threadBuilder.build();
        StrictMode.setThreadPolicy(threadPolicy);

        // VM checks cover leaked activities, SQLite objects and closeables, again log-only.
        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
        vmBuilder.detectActivityLeaks();
        vmBuilder.detectLeakedSqlLiteObjects();
        vmBuilder.detectLeakedClosableObjects();
        vmBuilder.penaltyLog();
        StrictMode.VmPolicy vmPolicy = vmBuilder.build();
        StrictMode.setVmPolicy(vmPolicy);
    }

    private void initAppsFlyer(Context context, Customization customization) {

        // Skipped when StringUtil reports the AppsFlyer key blank.
        if (StringUtil.isNotBlank(customization.getAppsFlyerSdkKey())) {
            Logger.info(CustomApplication.class.getSimpleName(),
                    CustomApplication::appsFlyerInitMessage);
            // The listener only logs conversion and attribution callbacks; it does not act on
            // their data.
            AppsFlyerLib.getInstance().init(customization.getAppsFlyerSdkKey(),
                    new AppsFlyerConversionListener() {
                        @Override
                        public void onConversionDataSuccess(Map<String, Object> conversionData) {
                            Logger.info(CustomApplication.class.getSimpleName(),
                                    () -> conversionSuccessMessage(conversionData));
                        }

                        @Override
                        public void onConversionDataFail(String errorMessage) {
                            Logger.info(CustomApplication.class.getSimpleName(),
                                    () -> conversionFailMessage(errorMessage));
                        }

                        @Override
                        public void onAppOpenAttribution(Map<String, String> attributionData) {
                            Logger.info(CustomApplication.class.getSimpleName(),
                                    () -> appOpenMessage(attributionData));
                        }

                        @Override
                        public void onAttributionFailure(String errorMessage) {
                            Logger.info(CustomApplication.class.getSimpleName(),
                                    () -> attributionFailureMessage(errorMessage));
                        }
                    }, context);

            // start follows init, which registered the key and listener.
            AppsFlyerLib.getInstance().start(this);
            Logger.info(CustomApplication.class.getSimpleName(),
                    CustomApplication::appsFlyerSuccessMessage);
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
    }

    /**
     * Initializes the Swrve SDK from the app id, API key and stack of the customization.
     * If not all of them are provided, the SDK is not initialized.
     */
    private void initSwrve(Context context, Customization customization) {
        try {
            // A blank app id gives an empty value; a non-numeric one makes parseInt throw
            // NumberFormatException, an IllegalArgumentException, which the catch below logs.
            Optional<Integer> applicationId = Optional
                    .ofNullable(customization.getSwrveAppId())
                    .flatMap(CustomApplication::optionalAppId).map(Integer::parseInt);
            Optional<String> apiKey = Optional.ofNullable(customization.getSwrveApiKey())
                    .flatMap(CustomApplication::optionalApiKey);
            // Only the exact lowercase strings "eu" and "us" select a stack, so "EU" or null
            // counts as missing.
            Optional<SwrveStack> stack = swrveStack(customization.getSwrveStack());

            // Example: id "12", key "k" and stack "us" create the SDK on the US stack; id and key
            // without a stack create nothing and log the incomplete-configuration error.
            boolean swrveValid = applicationId.isPresent() && apiKey.isPresent()
                    && stack.isPresent();
            boolean partiallyConfigured =
                    applicationId.isPresent() || apiKey.isPresent() || stack.isPresent();

            if (swrveValid) {
                SwrveConfig config = new SwrveConfig();
                config.setSelectedStack(stack.get());
                // Swrve notifications use the channel ChannelIdProvider gives for
                // FIREBASE_NOTIFICATION_CHANNEL, the same constant GCMMessageListenerService uses
                // for native notifications.
                NotificationChannel channel = ChannelIdProvider
                        .create(context, new AndroidLocalization(context))
                        .getOrCreateChannel(ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);
                SwrveNotificationConfig.Builder notificationProvider =
                        new SwrveNotificationConfig.Builder(2131231539, 2131231539, channel)
                                .activityClass(AndroidSplashScreen.class);
                config.setNotificationConfig(notificationProvider.build());
                SwrveSDK.createInstance(this, applicationId.get(), apiKey.get(), config);
                Logger.info(CustomApplication.class.getSimpleName(),
                        CustomApplication::swrveSuccessMessage);
            }

            // With none of the three values set, Swrve is skipped quietly; only a partial set is
            // logged as an error.
            if (!swrveValid && partiallyConfigured) {
                Logger.error(CustomApplication.class.getSimpleName(),
                        CustomApplication::swrveConfigIncompleteMessage);
            }

        } catch (IllegalArgumentException e) {
            Logger.errorWithCause(CustomApplication.class.getSimpleName(),
                    CustomApplication::swrveInitFailedMessage, e);
        }
    }

    private Optional<SwrveStack> swrveStack(String stack) {

        if ("eu".equals(stack)) {
            return Optional.of(SwrveStack.EU);
        }

        if ("us".equals(stack)) {
            return Optional.of(SwrveStack.US);
        }

        return Optional.empty();
    }

    private static Optional<String> optionalAppId(String s) {
        return StringUtil.isNotBlank(s) ? Optional.of(s) : Optional.empty();
    }

    private static Optional<String> optionalApiKey(String s) {
        return StringUtil.isNotBlank(s) ? Optional.of(s) : Optional.empty();
    }

    private static String swrveSuccessMessage() {
        return "Swrve correctly initialized.";
    }

    private static String swrveConfigIncompleteMessage() {
        return "Swrve configuration is not complete. Some parameters are missing.";
    }

    private static String swrveInitFailedMessage() {
        return "Could not initialize the Swrve SDK";
    }

    private void initPlatform(Context context) {
        // Reads the SQLite database name from its own AndroidCustomization instance; the cast
        // below throws ClassCastException if the environment is not a PlatformEnvironmentImpl.
        AndroidCustomization customization = new AndroidCustomization(context);
        String dbName = customization.getSqliteDbName();

        //noinspection ConstantConditions
        ((PlatformEnvironmentImpl) PlatformEnvironment.getEnvironment()).init(context, dbName);
    }

    private void initAdjust(Customization customization) {

        String appToken = customization.getAdjustAppToken();
        // Adjust is skipped when the app token is blank.
        if (StringUtil.isNotBlank(appToken)) {
            Logger.info(CustomApplication.class.getSimpleName(),
                    CustomApplication::adjustInitMessage);

            // Always the production environment, with debug-level SDK logging.
            AdjustConfig config = new AdjustConfig(this, appToken, "production");
            config.setLogLevel(LogLevel.DEBUG);

            Adjust.onCreate(config);
            // Adjust hears of foreground and background only through these resume and pause
            // forwards; the other callbacks do nothing.
            registerActivityLifecycleCallbacks(
                    new ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivitySaveInstanceState(@NonNull Activity activity,
                                                                @NonNull Bundle bundle) {
                        }

                        @Override
                        public void onActivityResumed(@NonNull Activity activity) {
                            Adjust.onResume();
                        }

                        @Override
                        public void onActivityPaused(@NonNull Activity activity) {
                            Adjust.onPause();
                        }

                        @Override
                        public void onActivityDestroyed(@NonNull Activity activity) {
                        }

                        @Override
                        public void onActivityCreated(@NonNull Activity activity,
                                                      Bundle savedInstanceState) {
                        }

                        @Override
                        public void onActivityStopped(@NonNull Activity activity) {
                        }

                        @Override
                        public void onActivityStarted(@NonNull Activity activity) {
                        }
                    }
            );
        }
    }

    private static String adjustInitMessage() {
        return "Initializing Adjust ";
    }

    private static String appsFlyerInitMessage() {
        return "Initializing AppsFlyer ";
    }

    private static String conversionSuccessMessage(Map<String, Object> conversionData) {
        return "AppsFlyer  onConversionDataSuccess " + conversionData;
    }

    private static String conversionFailMessage(String errorMessage) {
        return "AppsFlyer onConversionDataFail " + errorMessage;
    }

    private static String appOpenMessage(Map<String, String> attributionData) {
        return "AppsFlyer onAppOpenAttribution " + attributionData;
    }

    private static String attributionFailureMessage(String errorMessage) {
        return "AppsFlyer onAttributionFailure " + errorMessage;
    }

    private static String appsFlyerSuccessMessage() {
        return "AppsFlyer correctly initialized.";
    }

    private static String defaultLocaleFailedMessage() {
        return "Failed to set default locale";
    }
}
