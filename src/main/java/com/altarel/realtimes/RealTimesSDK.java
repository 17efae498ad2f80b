package com.altarel.realtimes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.altarel.IMP.imagemanager.ImageProviderSelector;
import com.altarel.IMP.realtimes.aistories.TagsProviderServiceLocator;
import com.altarel.IMP.stickers.util.StickersProvider;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.realtimes.aistories.TagsProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaProviderFactory;
import com.altarel.util.RtCustomLog;
import com.altarel.realtimes.sdksupport.StoryStyleCallback;
import com.altarel.realtimes.sdksupport.StoryStyleHolder;
import com.altarel.realtimes.sdksupport.StoryStyleTag;
import com.altarel.realtimes.tracking.SDKEvent;

import app.media4.AppConfigHolder;
import app.media4.CryptoProvider;
import app.media4.CustomActionRegistry;
import app.media4.ExternalTracks;
import app.media4.RtLog2;
import app.media4.SdkBridge;

/**
 * RealTimesSDK is the main entry point for initializing media library.
 * Ideally it should be initialized in Application create method.
 */
public final class RealTimesSDK implements Application.ActivityLifecycleCallbacks {

    /**
     * Enables or disables media library timing logs.
     * @param value On or Off
     */
    public static void enableTimeMeasurementLogs(boolean value) {
        RtLog2.setTimingEnabled(value);
    }

    /**
     * Set optional Editor custom action that can be performed by the editor
     * @param action EditorCustomAction implementation
     */
    public static void initEditorCustomAction(EditorCustomAction action) {
        CustomActionRegistry.setEditorAction(action);
    }

    /**
     * Set optional factory for media items from an external media provider
     * @param externalMediaProviderFactory ExternalMediaProviderFactory is used provide an instance of a medias provider with pagination support.
     */
    public static void initExternalImageProvider(ExternalMediaProviderFactory externalMediaProviderFactory) {
        ImageProviderSelector.setProviderFactory(externalMediaProviderFactory);
    }

    /**
     * Override RtLog with RealTimes SDK calling application implementation
     * @param log RtLog implementation
     */
    public static void initLog(RtCustomLog log) {
        RtLog2.setCustomLog(log);
    }

    /**
     * Sets the music track provider used by the media library.
     * @param musicProvider the music track provider
     */
    public static void initMusicProvider(StoryStyleTag musicProvider) {
        ExternalTracks.INSTANCE.onTrackEvent(musicProvider);
    }

    /**
     * Set stickers provider for RealTimes SDK stories
     * @param stickersTag the stickers provider
     */
    public static void initStickersProvider(StoryStyleCallback stickersTag) {
        StickersProvider.setProvider(stickersTag);
    }

    /**
     * Set optional story custom action the is called by story components
     * @param action StoryCustomAction implementation
     */
    public static void initStoryCustomAction(StoryCustomAction action) {
        CustomActionRegistry.setStoryAction(action);
    }

    /**
     * Sets the story styles provider for RealTimes stories
     * @param session the story styles provider
     */
    public static void initStoryStylesProvider(StoryStyleHolder session) {
        SdkBridge.INSTANCE.setSession(session);
    }

    /**
     * Set the calling application tagging provider.
     * @param tagsProvider TagsProvider the tagging provider used by the SDK.
     */
    public static void initTaggingProvider(TagsProvider tagsProvider) {
        TagsProviderServiceLocator.registerTagsProvider(tagsProvider);
    }

    /**
     * Initializes the SDK and validates the provided API key.
     *
     * If ApiKey is invalid or not set, SDK will not be initialized correctly
     * and all further calls to SDK will throw InvalidSDKKeyException
     *
     * @param context must be ApplicationContext
     * @param apiKey the SDK API key
     * @throws InvalidSDKKeyException - can be thrown from any SDK method
     */
    public synchronized static void initialize(Context context, String apiKey) {
        // Replaces any earlier instance. If the constructor throws, the assignment never happens
        // and the old instance, if any, stays. Each successful call moves the lifecycle callbacks
        // to the new instance.
        RealTimesSDK instance = new RealTimesSDK(context, apiKey);
        if (mInstance != null) {
            ((Application) context).unregisterActivityLifecycleCallbacks(mInstance);
        }
        mInstance = instance;
    }

    /**
     * This tests if the SDK is ready
     * @return true if initialize has been successfully called
     */
    public static boolean isInitialized() {
        // True only after a constructor has completed without throwing.
        return mInstance != null && mInstance.sdkCore != null;
    }

    /**
     * Restores the SDK state saved before an application restart, otherwise validates the key.
     * @param savedInstanceState Android version of opaque state holder
     */
    public synchronized static void isValid(Bundle savedInstanceState) {

        // Holds only when no instance exists yet and the bundle carries the restarting key written
        // by validateKey(Bundle).
        boolean preRemote = mInstance == null &&
                savedInstanceState != null &&
                savedInstanceState.get(BUNDLE_KEY_RESTARTING_STATE) != null;

        // sRestarting is updated only on that path. A stored true skips validation, so a restored
        // process can continue before initialize. A stored false falls through and throws, since
        // there is no instance.
        if (preRemote && (sRestarting = savedInstanceState.getBoolean(BUNDLE_KEY_RESTARTING_STATE, false))) {
            return;
        }

        RealTimesSDK.validateKey();
    }

    /**
     * Sets whether the tag confidence level is ignored for enhanced stories.
     * @param ignoreConfidence true to ignore the tag confidence level
     */
    public static void setEnhancedStoryIgnoreTagConfidence(boolean ignoreConfidence) {
        TagsProviderServiceLocator.setIgnoreConfidence(ignoreConfidence);
    }

    /**
     * Limits the size of images decoded by the MediaLibrary.
     *
     * @param v Maximum image width.
     * @param memoryMax Maximum memory limit, capped at a quarter of a quarter of the maximum heap size
     */
    public static synchronized void setPhotoSizeLimits(int v, int memoryMax) {
        float percentage = 0.25f;
        // Example: maxMemory of 268435456 bytes gives 268435456 / 4 * 0.25 = 16777216, and maxDim
        // is the smaller of that and memoryMax.
        int memorySize = (int) ((Runtime.getRuntime().maxMemory() / 4.0) * percentage);
        int maxDim = Math.min(memoryMax, memorySize);
        // Nothing is applied before initialize or while no app config exists. v becomes the max
        // width and the capped value the max height.
        if (mInstance != null && AppConfigHolder.getInstance() != null) {
            AppConfigHolder.getInstance();
            if (AppConfigHolder.getAppConfig() != null) {
                AppConfigHolder.getInstance();
                AppConfigHolder.getAppConfig().setMaxPhotoWidth(v);
                AppConfigHolder.getInstance();
                AppConfigHolder.getAppConfig().setMaxPhotoHeight(maxDim);
            }
        }
    }

    /**
     * Passes the state: ready or not to the external activity/service.
     * @param outState Android version of the opaque state holder
     */
    public synchronized static void validateKey(Bundle outState) {
        // outState must be non-null. Stores the live instance's readiness, or the restored flag
        // while there is no instance; isValid reads it back.
        outState.putBoolean(BUNDLE_KEY_RESTARTING_STATE, mInstance != null ? mInstance.sdkCore.isReady() : sRestarting);
    }

    /**
     * For internal use only.
     */
    static synchronized void dispatchEvent(SDKEvent e) {
        // Events sent before initialization are dropped.
        if (mInstance != null) {
            mInstance.handleEvent(e);
        }
    }
    /**
     * Validates key.
     * @throws InvalidSDKKeyException if SDK init failed
     */
    public synchronized static void validateKey() {

        // InvalidSDKKeyException is unchecked, since initialize throws it without declaring it.
        if (mInstance == null || !mInstance.sdkCore.isReady()) {
            throw new InvalidSDKKeyException("SDK API key is either invalid or not set");
        }
    }

    private void handleEvent(SDKEvent e) {
    }

    //////////////////////////////
    // Activity life cycle
    /////////////////////////////
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { /* ignore */ }

    @Override
    public void onActivityStarted(Activity activity) { /* ignore */ }

    @Override
    public void onActivityPaused(Activity activity) { /* ignore */ }

    @Override
    public void onActivityResumed(Activity activity) { /* ignore */ }

    @Override
    public void onActivityStopped(Activity activity) { /* ignore */ }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* ignore */ }

    @Override
    public void onActivityDestroyed(Activity activity) { /* ignore */ }

    //////////////////////////////
    // Fields
    //////////////////////////////
    
    private static final String BUNDLE_KEY_RESTARTING_STATE = "restarting_state";
    private static RealTimesSDK mInstance = null;
    /**
     * Set only by isValid from a restored bundle, and reported by validateKey(Bundle) while no
     * instance exists.
     */
    private static boolean sRestarting;

    //////////////////////////////
    // Instance
    //////////////////////////////
    private final CryptoProvider sdkCore;

    /**
     * The context checks throw before anything is registered.
     */
    private RealTimesSDK(Context context, String apiKey) {
        if (context == null) {
            throw new IllegalArgumentException("RealTimesSDK: missing context");
        }

        // Only an Application instance is accepted; an Activity passed as context is rejected.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("RealTimesSDK: wrong context type - expect getApplicationContext()");
        }

        // The application state is set before the key check, so it stays in place even when the
        // key is rejected.
        ApplicationState.getInstance().setApplication((Application) context);
        this.sdkCore = CryptoProvider.create(context, apiKey);
        sdkCore.isEnabled();
        if (!sdkCore.isReady()) {
            throw new InvalidSDKKeyException("SDK API key is either invalid or not set");
        } else {
            ((Application)context).registerActivityLifecycleCallbacks(this);
            sdkCore.close();
        }
    }
}
