/*
 * Fragment that hosts the contacts settings view and keeps it in step with the app configuration.
 * The settings view is created once with auto-save on and reattached into a fresh FrameLayout each
 * time the fragment view is built. While resumed, the fragment is registered on the message bus
 * for configuration change messages. Both resume and each such message reapply the current
 * settings on the UI thread.
 */
package com.gallavio.android.source.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.settings.BaseSourceSettingsView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.bus.BusMessage;

import app.bus.MessageBus;
import app.bus.MessageHandler;

public class ContactView extends BasicFragment implements MessageHandler {
    protected BaseSourceSettingsView sourceSettingsView;

    /**
     * Requested so onPrepareOptionsMenu is called for this fragment.
     */
    public ContactView() {
        setHasOptionsMenu(true);
    }

    private void reloadSourceSettings() {
        BaseSourceSettingsView sourceSettingsView = getSourceSettingsView();
        sourceSettingsView.applyConfiguration(AppInitializer.fromContext(getActivity()).getSettings(), true);
    }

    private void reloadSourceSettingsOnChange() {
        getSourceSettingsView().applyConfiguration(AppInitializer.fromContext(getActivity()).getSettings(), true);
    }

    public BaseSourceSettingsView getSourceSettingsView() {
        if (sourceSettingsView == null) {
            // Built with the current activity, so getActivity() must be non-null on the first
            // call.
            sourceSettingsView = new ContactSettingsView(getActivity());
            sourceSettingsView.setAutoSave(true);
        }
        return sourceSettingsView;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.frapimsource, container, false);

        BaseSourceSettingsView settingsView = getSourceSettingsView();
        // A view can have only one parent, and the cached settings view may still sit in the
        // previous root, so it is detached first; otherwise addView throws.
        if (settingsView.getParent() != null) {
            ((ViewGroup) settingsView.getParent()).removeView(settingsView);
        }
        root.addView(settingsView);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sourceSettingsView.onShown();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so configuration messages are handled only
        // while resumed.
        MessageBus.getInstance().removeHandler(Configuration.ConfigurationChangeMessage.class, this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the cast route item if the host menu includes it.
        if (menu.findItem(R.id.media_route_menu_item_chromecast) != null) {
            menu.removeItem(R.id.media_route_menu_item_chromecast);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageBus.getInstance().addHandler(Configuration.ConfigurationChangeMessage.class, this);
        getActivity().runOnUiThread(this::reloadSourceSettings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sourceSettingsView = getSourceSettingsView();
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof Configuration.ConfigurationChangeMessage
                && getActivity() != null) {

            getActivity().runOnUiThread(this::reloadSourceSettingsOnChange);
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
