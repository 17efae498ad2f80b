package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.controller.SplashMessageSource;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.account.SubscriptionHandler;
import app.display.BaseScreen;
import app.dropped.ExternalServiceRepository;
import app.factory.ServiceProvider;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import app.push.PushHandlerFactory;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The main activity show the splash screen and perform the first
 * operation of loading the configuration.
 * In any case, it will then launch the success activity.
 */
public class AndroidSplashScreen extends AppCompatActivity implements BaseScreen {

    ///////////////////////////////////////////////////////////////////////////////
    //                                                             ATTRIBUTES    //
    ///////////////////////////////////////////////////////////////////////////////
    private static final String TAG                         = "AndroidSplashScreen";
    /**
     * Minimum splash time in milliseconds. MinDelayThread checks it every 100 ms, so with no touch
     * it waits 5 sleeps (at least 500 ms) before it can move on.
     */
    private static final int MINIMUM_DELAY                  = 500;

    private Controller controller;

    private volatile boolean userTouched = false;

    /*
     * These flags are written and read from different threads.
     */
    private volatile boolean destroyed = false;
    /**
     * Set only as the last step of SplashInitTask.run(). MinDelayThread navigates only after
     * seeing it true, or after being interrupted.
     */
    private volatile boolean initialized = false;

    private Disposable messageSubscription;

    private View loadingView;

    ///////////////////////////////////////////////////////////////////////////////
    //                                               OVERRIDEN ACTIVITY METHODS  //
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SPLASH_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    /**
     * Called from MinDelayThread, so the intent is built off the UI thread and only the launch is
     * posted to it. All start extras are forwarded.
     */
    public void goToNextScreen() {
        // Make sure we pass along any extras from the start intent to
        // the screen that follows.
        Intent startUpDestination = ServiceProvider.createStartupFlow(true, getApplicationContext()).apply(getApplicationContext());
        Bundle extrasToForward = getIntent().getExtras();

        if (extrasToForward != null) {
            startUpDestination.putExtras(extrasToForward);
        }

        runOnUiThread(() ->
                launchIntent(startUpDestination));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, () ->
                 "onCreate");

        NotificationAnalytics.trackClickFromIntent(getIntent());

        if (getResources().getBoolean(R.bool.use_splitted_splash_screen)) {
            setContentView(R.layout.actsplashscreen_splitted);
        } else {
            setContentView(R.layout.actsplashscreen);
        }

        // Update client message
        SplashMessageSource messageSource = new SplashMessageSource(getController().getStorage());
        TextView text = this.findViewById(R.id.splashscreen_txt_message);
        // Observed on the main thread because the handler animates a view. The subscription is
        // disposed in onDestroy.
        messageSubscription = messageSource
                .loadingMessages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> showMessage(text, message),
                           RxUtils.logError);

        handleIntentExtras();

        // From Android 12 (API 31, S) on, returning false from onPreDraw cancels every frame, so
        // none of this activity's content is drawn and the system splash stays up. Once the
        // activity is destroyed, the listener removes itself and returns true so drawing resumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            var contentView = findViewById(android.R.id.content);
            contentView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (destroyed) {
                                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
        }
    }

    /**
     * Declared to throw Throwable so it matches the RxJava 3 Consumer used in subscribe.
     */
    private void showMessage(TextView textView, String message) throws Throwable {
        fadeOutThenShow(textView, message);
    }

    /**
     * New text is set only after the fade-out ends, so the old message never changes while
     * visible.
     */
    private void fadeOutThenShow(TextView text, String message) {
        text.animate().alpha(0)
                      .withEndAction(() ->
                              fadeInText(text, message));
    }

    private static void fadeInText(TextView text, String message) {
        text.setText(message);
        text.animate().alpha(1);
    }

    /**
     * Safe to call from a worker thread; the visibility change is posted to the UI thread.
     */
    private void showLoadingView() {
        runOnUiThread(() -> makeLoadingVisible());
    }

    private void makeLoadingVisible() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        AndroidDisplayManager config = AppInitializer.getInstance().getMainConfig();
        if(config != null) {
            dialog = config.getDialog(id);
        }
        if (dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if ((messageSubscription != null) && !messageSubscription.isDisposed()) {
            messageSubscription.dispose();
        }

        // Read by MinDelayThread before navigating and by the pre-draw listener.
        destroyed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts. The flag ends the minimum wait early but still waits for
        // initialization.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // The user has touched the screen
            userTouched = true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus change so the splash stays full screen after dialogs or system
        // UI take focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * If the start intent carries a type extra, hand the extras to the push
     * handler; otherwise start the splash flow.
     */
    private void handleIntentExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if((extras == null) || !extras.containsKey("type")) {
            startSplash();
            return;
        }

        // we have an extra with type information to parse

        Logger.info(TAG, () ->
                 "there is an extra with type field " + extras);

        // The map is built before "type" is removed, so the push handler still receives it. Later
        // reads of getIntent() no longer see the key.
        Map<String, Object> m = bundleToMap(extras);
        extras.remove("type");
        intent.replaceExtras(extras);

        // handle extras
        finish();

        // finish() only schedules the close, so the handler still runs here. The splash threads
        // are never started on this path.
        PushHandlerFactory.createHandler(m).run();
    }

    private boolean isAppUri(URI uri) {
        // getPath() is null for opaque URIs such as mailto:. The resulting exception is caught in
        // storeActionUri. Any path starting with "/app" counts, e.g. "/app/x" and "/apps".
        return uri.getPath().startsWith("/app");
    }

    private void launchIntent(Intent intent) {
        ServiceProvider.createActivityTracker().start(this, intent);
        finish();
    }

    private void startSplash() {
        Logger.info(TAG, () ->
                 "SplashScreen init");

        Intent intent = getIntent();
        String action = intent.getAction();
        // True only for a MAIN/LAUNCHER start into a task that already has activities below this
        // one. Finishing brings the existing task forward instead of restarting the flow.
        boolean isMainActivity = !this.isTaskRoot()
                && action != null
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action.equals(Intent.ACTION_MAIN);
        if (isMainActivity) {
            Logger.info(TAG, () ->
                             "Main Activity (splash screen) is not the root. Finishing Main Activity instead of launching.");
            finish();
            return;
        }

        if (getIntent() != null) {
            Logger.info(TAG, () ->
                         "Splash screen got intent with flag: " + getIntent().getFlags());
        } else {
            Logger.info(TAG, () ->
                         "Splash screen launched with no intent");
        }

        // Must be assigned before MinDelayThread starts, because showLoadingView dereferences it.
        loadingView = findViewById(R.id.splashscreen_loadingview);

        // Perform controller operations (such as loading configuration), on
        // a different thread, to avoid blocking the UI thread
        new SplashInitTask().start();

        // Make sure the splash screen is shown for a reasonable amount of time
        // and show loading after first delay
        new MinDelayThread(MINIMUM_DELAY).start();
    }

    private Configuration loadConfiguration() {
        return getController().getConfiguration();
    }

    /**
     * Lazily cached. It is called from both the UI thread and SplashInitTask.
     */
    private Controller getController() {
        if (controller == null) {
            controller = Controller.getInstance();
        }
        return controller;
    }

    /**
     * Blocks on Tasks.await, which must not run on the main thread, so this is called only from
     * SplashInitTask. Returns null when there is no link or on any failure; failures are logged
     * and reported to Crashlytics.
     */
    private Uri getPendingIntentUri() {
        Uri link = null;
        try {
            PendingDynamicLinkData data = Tasks.await(FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()));
            if (data != null) {
                link = data.getLink();
            }
        } catch (Exception e) {
            Logger.errorWithCause(TAG,() -> "Error while getting pending intent" ,e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return link;
    }

    /**
     * Only URIs outside "/app" become ACTION_URI. Errors are reported to Crashlytics and never
     * rethrown, so initialization still completes.
     */
    private void storeActionUri(URI uri) {
        try {
            if (!isAppUri(uri)) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.ACTION_URI, uri.toString());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @NotNull
    private Map<String, Object> bundleToMap(@NotNull Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    /**
     * The SplashInitTask perform SplashScreen initializations:
     *
     * - loading the controller configuration
     * - checking for new server features
     * - initialize external services
     * - ...
     */
    private class SplashInitTask extends Thread {

        @Override
        public void run() {
            SubscriptionHandler subscriptionHandler = new SubscriptionHandler(loadConfiguration());
            ServerCapsHandler capsHandler = new ServerCapsHandler(getController(), subscriptionHandler);
            // Once server caps have been stored, they are refreshed in the background. On the very
            // first run the check is synchronous, so the splash waits for it, as the log messages
            // state.
            boolean serverCapsUpdated = getController().getPlugin().getOrDefault("STORE_KEY_SERVER_CAPS_UPDATED", boolean.class, false);

            if (serverCapsUpdated) {
                Logger.traceWith(TAG, () ->
                         "Refreshing server caps Asynchronously");
                capsHandler.startCheck(true, true);
            } else {
                Logger.traceWith(TAG, () ->
                                                 "Refreshing server caps Synchronously");
                capsHandler.startCheck(true, false);
            }

            // Update the cache with the external services status
            Configuration conf = loadConfiguration();
            // External services are refreshed only when no credential check is pending.
            if (!conf.isCredCheckPending()) {
                Logger.traceWith(TAG, () ->
                                                 "Refresh external services");
                Controller controller = getController();
                ExternalServiceRepository externalServiceRepository = controller.getMediaController();
                if(externalServiceRepository != null) {
                    externalServiceRepository.syncInBackground(null);
                }
            }

            Uri pendingIntentUri = getPendingIntentUri();
            Uri currentIntentData = getIntent() != null ? getIntent().getData() : null;

            // A dynamic link takes precedence over the intent's data URI; at most one of them is
            // stored.
            try {
                if (pendingIntentUri != null) {
                    Logger.info(TAG, () ->
                             "Handling pendingIntentData: " + pendingIntentUri.getPath());
                    storeActionUri(URI.create(pendingIntentUri.toString()));
                } else if (currentIntentData != null) {
                    Logger.info(TAG, () ->
                             "Handling intentData: " + currentIntentData.getPath());
                    storeActionUri(URI.create(currentIntentData.toString()));
                }
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // When done, we switch the flag to proceed as soon as possible
            initialized = true;
        }
    }

    /**
     * This thread is made with the clear purpose of showing the splash screen
     * for a reasonable time, and let it run even if other long-running operations
     * have failed, terminated or returned before this thread.
     *
     * It also makes the loading wheel visible, in case it'll be needed.
     */
    private class MinDelayThread extends Thread {
        private final long minDelayMillis;

        /**
         * Constructor.
         *
         * @param minDelayMillis delay in millisecond
         */
        MinDelayThread(long minDelayMillis) {
            this.minDelayMillis = minDelayMillis;
        }

        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                long stamp;
                boolean timeExpired;
                // do/while always sleeps at least once, so even a touch before the thread starts
                // leaves about 100 ms of splash.
                do {
                    // Wait to avoid having a busy loop hogging the CPU
                    Thread.sleep(100);
                    stamp = System.currentTimeMillis();
                    long delta = stamp - start;
                    timeExpired = delta >= minDelayMillis;
                } while(!userTouched && !timeExpired);

                // We're here either because the user has touched the screen,
                // or because the minimum waiting time has passed.
                // In both cases we can make the loading wheel visible, if it
                // hasn't be made visible yet, and wait for the initialization
                // to be complete.
                if (!initialized) {
                    // The loading wheel appears only if initialization is still running after the
                    // minimum delay or after a touch.
                    showLoadingView();
                }

                while(!initialized){
                    Thread.sleep(100);
                }

                return;
            } catch (InterruptedException ex) {
                // All is fine, we'll proceed right away
                return;
            } finally {
                // Runs on normal exit and on interrupt alike, so the next screen is opened in both
                // cases unless the activity was destroyed meanwhile.
                goToNextScreenUnlessDestroyed();
            }
        }
    }

    private void goToNextScreenUnlessDestroyed(){
        if(!destroyed) {
            goToNextScreen();
        }
    }
}
