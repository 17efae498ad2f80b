/*
 * Fragment base that remembers its host activity and gives subclasses a CompositeDisposable for
 * the current lifecycle state. onPause and onStop pass the lifecycle's current state to
 * disposeAtLeast, and onDestroy calls disposeAll, so subscriptions taken from getDisposable() are
 * released by LifecycleDisposables as the fragment winds down.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import analytics.AnalyticsManager;

import app.display.ScreenContainer;
import app.dialog.LifecycleDisposables;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import analytics.Analytics2;

public class BasicFragment extends Fragment implements ScreenContainer {

    private Activity containerActivity;

    private LifecycleDisposables  lifecycleDisposables;

    public BasicFragment() {
    }

    public BasicFragment(int contentLayoutId) {super(contentLayoutId); }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
    public void destroy() {
        containerActivity = null;
    }

    /**
     * Refreshes the cached activity while attached. After detaching it returns the last activity
     * seen; it returns null before any attach or after destroy() clears it.
     */
    public AppCompatActivity getContainerActivity() {
        if(getActivity() != null) {
            containerActivity = getActivity();
        }
        return (AppCompatActivity) containerActivity;
    }

    @Override
    public Object getContainerUiScreen() {
        return getContainerActivity();
    }

    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        this.containerActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, so getDisposable() and the pause, stop and destroy callbacks need onCreate
        // to have run first.
        lifecycleDisposables = new LifecycleDisposables();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        lifecycleDisposables.disposeAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        lifecycleDisposables.disposeAtLeast(getLifecycle().getCurrentState());
    }

    @Override
    public void onStop() {
        super.onStop();

        lifecycleDisposables.disposeAtLeast(getLifecycle().getCurrentState());
    }

    protected CompositeDisposable getDisposable() {
        return lifecycleDisposables.getDisposable(getLifecycle().getCurrentState());
    }

    protected Analytics2 getAnalytics() {
        return AnalyticsManager.monitor;
    }


    @Override
    public void setUserVisibleHint(boolean bothPanelsVisible)
    {
        super.setUserVisibleHint(bothPanelsVisible);
    }
}
