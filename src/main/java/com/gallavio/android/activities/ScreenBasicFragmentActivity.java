package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ControllerListener;
import com.gallavio.ui.common.BasicFragmentActivity;
import com.gallavio.util.Logger;

import app.display.ResultRunnableHolder;
import app.display.BaseScreen;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;

import analytics.Analytics2;
import tracking.AnalyticsParams;

import analytics.AnalyticsManager;

import app.dialog.LifecycleDisposables;

/**
 * The basic abstract class to be extended by the components with a flow based
 * on the exchange of different screens identified by a controller.
 */
@Deprecated
public abstract class ScreenBasicFragmentActivity extends BasicFragmentActivity implements BaseScreen, ResultRunnableHolder {

    /**
     * Text for the error logged when a registered result runnable fails in onActivityResult.
     */
    private static String getActivityResultErrorMessage() {
        return "Error handling the Runnable in onActivityResult";
    }

    private static final String TAG_LOG = "ScreenBasicFragmentActivity";
    private static String getPendingDialogMessage() {
        return "Showing pending dialog on resume";
    }
    private static String getShowDialogOnResumeMessage() {
        return "showDialogOnResume";
    }
    // The controller listener associated with this screen
    protected ControllerListener screenController;

    /**
     * Do not access me directly. Please use <code>isPaused()</code> method
     */
    private boolean paused = false;

    /**
     * Only one dialog waits at a time. A later showDialogOnResume call replaces one that has not
     * been shown yet.
     */
    private DialogFragment pendingDialog = null;

    // Will keep the pending runnables that have to be executed when an activity
    // returns results
    private final Map<Integer, Runnable> pendingRunnables = new HashMap<Integer, Runnable>();

    private LifecycleDisposables disposables = new LifecycleDisposables();

    /**
     * Gets the screen unique ID
     *
     * @return screen unique ID
     */
    @Override
    public abstract Controller.ScreenID getScreenId();

    protected CompositeDisposable createLifecycleDisposable() {
        return disposables.getDisposable(getLifecycle().getCurrentState());
    }

    /**
     * Subclasses override this to attach page details to the screen tracking done on every resume.
     * The default sends none.
     */
    protected AnalyticsParams getPageInfo() {
        return null;
    }

    protected Analytics2 getNavigator() {
        return AnalyticsManager.monitor;
    }

    /**
     * The parameter is not used. Tracking always uses getUiScreen() and getPageInfo().
     */
    protected void attachNavigator(Activity activity) {
        getNavigator().trackScreen(getUiScreen(), getPageInfo());
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    /**
     * Is this screen paused or not? Get the current status of the screen.
     *
     * @return true if the screen was signaled as paused, false otherwise.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Make the received Runnable run on UI thread when the activity with the
     * given request code finishes returning a result.
     *
     * @param runnable The runnable to run
     * @param requestCode The request code
     */
    @Override
    public void setRunnableForResult(Runnable runnable, int requestCode) {
        // Null runnables are ignored. Registering again for the same request code replaces the
        // earlier runnable, so only the last one can run.
        if (runnable != null) {
            pendingRunnables.put(requestCode, runnable);
        }
    }

    /**
     * Take care of running the runnable that was registered for the given
     * request code when the invoked activity returns RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The entry is removed on any result code. A runnable therefore runs at most once, and
            // it is dropped without running when the result is not RESULT_OK.
            if (pendingRunnables.containsKey(requestCode)) {
                if (resultCode == Activity.RESULT_OK) {
                    // Run the runnable on the UI Thread
                    runOnUiThread(pendingRunnables.get(requestCode));
                }
                pendingRunnables.remove(requestCode);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so subclass code after super.onActivityResult
            // still runs.
            Logger.errorWithCause(TAG_LOG, ScreenBasicFragmentActivity::getActivityResultErrorMessage, e);
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState if the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Retrieves the managed dialog for the received dialog ID. Tries to get the
     * dialog from the display manager first. If no match is found, it
     * returns to Activity.onCreateDialog(id) and allows it to load the dialog.
     *
     * @param id dialog id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Try to get the dialog from the display manager
        Dialog dialog = null;
        // Falls back to the Activity implementation when there is no display manager or it has no
        // dialog for this id.
        AndroidDisplayManager dm = AppInitializer.fromContext(this).getMainConfig();
        if (dm != null) {
            dialog = dm.getDialog(id);
        }

        if (dialog == null) {
            // If no dialog was found, we call the Activity's implementation
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * When the activity is destroyed, we signal the screen controller and
     * dispose all the subscriptions.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenController != null) {
            screenController.onResume();
        }
        screenController = null;

        disposables.disposeAll();
    }

    /**
     * Invoked when the activity goes in background. We signal that the screen
     * was paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The controller is told before the flag is set, so isPaused() still returns false inside
        // its onPause callback.
        if (screenController != null) {
            screenController.onPause();
        }

        paused = true;

        disposables.disposeAtLeast(getLifecycle().getCurrentState());

        // Paired with addVisibleActivity in onResume. The activity is registered as visible only
        // between resume and pause.
        AppInitializer.fromContext(this).getMainConfig().removeVisibleActivity(this);
    }

    /**
     * Invoked when the activity goes in foreground. We signal that the screen
     * was resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onEvent runs before the flag is cleared, so isPaused() still returns true inside that
        // callback.
        if (screenController != null) {
            screenController.onEvent(this);
        }
        paused = false;
        attachNavigator(this);

        AppInitializer.fromContext(this).getMainConfig().addVisibleActivity(this);

        // A dialog queued through showDialogOnResume is shown once here, after the activity is
        // registered as visible. It is then cleared so the next resume does not show it again.
        if(pendingDialog != null) {
            Logger.debugWith(TAG_LOG, ScreenBasicFragmentActivity::getPendingDialogMessage);
            AppInitializer.fromContext(this).getMainConfig().showDialogFragment(this, pendingDialog);
            pendingDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        disposables.disposeAtLeast(getLifecycle().getCurrentState());
    }

    /**
     * Only stores the dialog for the next onResume. It is not shown right away, even when the
     * activity is already resumed.
     */
    public void showDialogOnResume(DialogFragment dialogFragment) {
        Logger.traceWith(TAG_LOG, ScreenBasicFragmentActivity::getShowDialogOnResumeMessage);
        this.pendingDialog = dialogFragment;
    }
}
