package com.gallavio.client.ui.startupflow;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureToggle;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.customization.Customization;
import com.gallavio.ui.purchaseuponsignup.PurchaseSinglePlan;

import app.display.IntentUtils;
import app.display.ScreenNavigator;

import terms.TermsRepository;

import io.reactivex.rxjava3.core.Single;

import java.util.HashMap;
import java.util.Map;

import functional.BundleSupplier;
import java.util.function.Function;

/**
 * Builds the appropriate android Intent based on the current application startup flow status
 * <p>
 * This class exposes the method {@linkplain #createScreenIntent(Controller.ScreenID, Context)}
 * taking the requested screen ID, thus making possible to generate the proper Intent for it based
 * on further application startup flow progress.
 */
public class StartupIntentFactory implements Function<Context, Intent> {

    /**
     * Filled once at class load. PURCHASE_SINGLE_PLAN has no entry, so it is handled separately in
     * createScreenIntent.
     */
    private static final Map<AppFlowNavigator.StartupPhase, Controller.ScreenID> PHASE_TO_SCREEN = buildPhaseScreenMap();

    private final AppFlowNavigator navigator;
    private final ScreenNavigator screenResolver;

    /**
     * When true, the home screen intent gets the new task flags. No other screen ever gets them.
     */
    private boolean homeFlagEnabled = true;

    /**
     * Constructor
     *
     * @param screenResolver The build uses this to obtain the generated Intent's class
     */
    public StartupIntentFactory(Configuration configuration,
                                Customization customization,
                                SkipWelcomeScreenCustomization skipWelcomeScreenCustomization,
                                BackupModeSelectionCustomization backupModeSelection,
                                FeatureToggle featureToggle,
                                ScreenNavigator screenResolver,
                                BundleSupplier<Single<Boolean>> termsAccepted,
                                TermsRepository termsRepository) {
        // The navigator is built here from the given collaborators, so it holds the configuration
        // and customization seen at construction.
        this.navigator = new AppFlowNavigator(configuration,
                customization,
                skipWelcomeScreenCustomization,
                backupModeSelection,
                featureToggle,
                termsAccepted,
                termsRepository);
        this.screenResolver = screenResolver;
    }

    private static Map<AppFlowNavigator.StartupPhase, Controller.ScreenID> buildPhaseScreenMap() {
        Map<AppFlowNavigator.StartupPhase, Controller.ScreenID> result =
                new HashMap<AppFlowNavigator.StartupPhase, Controller.ScreenID>();

        result.put(AppFlowNavigator.StartupPhase.HOME, Controller.ScreenID.HOME_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.LOGIN, Controller.ScreenID.LOGIN_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.OAUTH_LOGIN, Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.MOBILE_CONNECT_LOGIN, Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN);
        result.put(AppFlowNavigator.StartupPhase.SPLASH, Controller.ScreenID.SPLASH_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.ONBOARDING, Controller.ScreenID.ONBOARDING_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.EMAIL_REQUEST, Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.TERMS_OF_SERVICE, Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.SELECT_DEVICE_BACKUP, Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);
        result.put(AppFlowNavigator.StartupPhase.UNDEFINED, Controller.ScreenID.UNDEFINED_SCREEN_ID);
        return result;
    }

    private Intent createPhaseIntent(AppFlowNavigator.StartupPhase startupPhase, Context context) {
        // A phase missing from the map yields a null screen id, which is passed straight on to
        // getScreenClass.
        Controller.ScreenID screenId = PHASE_TO_SCREEN.get(startupPhase);
        Class<?> clazz = screenResolver.getScreenClass(screenId);
        Intent result = new Intent(context, clazz);
        // The check uses the screen id rather than the phase, so only HOME_SCREEN_ID is affected.
        if (screenId == Controller.ScreenID.HOME_SCREEN_ID && homeFlagEnabled) {
            IntentUtils.addNewTaskFlags(result);
        }
        return result;
    }

    /**
     * Starts the flow resolution from the splash screen.
     *
     * @param context The context to use in case an intent needs to be instantiated
     * @return Intent of the next screen after the splash screen
     */
    @Override
    public Intent apply(Context context) {
        return createScreenIntent(Controller.ScreenID.SPLASH_SCREEN_ID, context);
    }

    /**
     * @param currentScreenId The screen id to consider as current one
     * @param context The context to use in case an intent needs to be instantiated
     * @return An instance of {@link android.content.Intent} for the next available screen to the
     *         one considered to be the current one
     */
    public Intent createScreenIntent(Controller.ScreenID currentScreenId, Context context) {
        AppFlowNavigator.StartupPhase startupPhase = navigator.findNextPhase(currentScreenId);
        Intent intent;
        try {
            // This phase has no screen id in the map and uses its own intent builder.
            if (AppFlowNavigator.StartupPhase.PURCHASE_SINGLE_PLAN == startupPhase) {
                intent = PurchaseSinglePlan.getIntentBuilder().build(context);
            }
            else {
                intent = createPhaseIntent(startupPhase, context);
            }
        } catch (RuntimeException e) {
            throw new RuntimeException("error trying to generate intent for phase " + startupPhase + " current screen id is " + currentScreenId, e);
        }
        return intent;
    }

    /**
     * Enabled by default, allowed to be overwritten for exceptional presentations
     * @param enabled whether the home screen intent gets its extra flags
     * @return {@code this} for chaining
     */
    public StartupIntentFactory setHomeFlagEnabled(boolean enabled) {
        // Affects only intents created after this call. It returns this so it can be chained after
        // the constructor.
        this.homeFlagEnabled = enabled;
        return this;
    }
}
