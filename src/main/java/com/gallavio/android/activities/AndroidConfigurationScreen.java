/*
 * Configuration screen that lists menu entries from a MainMenuFactory in a RecyclerView. onCreate
 * sets the layout, then builds the factory before the recycler view, because the list subscribes
 * to that factory's menu entries. Results are observed on the main thread and copied into the list
 * given to the adapter, under a lifecycle-bound disposable. It also opens the privacy web view for
 * AlertViewController and closes on back or home.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.ListDividerDecoration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainMenuFactory;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;
import com.gallavio.util.RxUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import alert.AlertViewController;
import app.factory.ServiceProvider;
import app.gallery.ConfigurationPageAdapter;

public class AndroidConfigurationScreen extends ScreenBasicFragmentActivity implements AlertViewController {

    private MainMenuFactory mainMenuFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_configuration_screen);
        // Must run before setupRecyclerView, which subscribes to mainMenuFactory.getMenuEntries().
        createMenuFactory();
        setupActionBar();
        setupRecyclerView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling finish() after the base handling makes back close this screen.
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONFIGURATION_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void showPrivacyScreen(String title, String uri) {
        Intent intent = PrivacyWebViewScreen.getIntentBuilder()
                .withUrl(uri)
                .withTitle(title)
                .build(this);
        // Launched through the activity tracker from ServiceProvider, not by calling startActivity
        // directly.
        ServiceProvider.createActivityTracker().start(this, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.menu_configuration));
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.configuration_page_recyclerview);
        if (recyclerView != null) {
            // This same list object goes to updateEntries, which refills it in place before
            // notifying the adapter.
            List menuEntries = new ArrayList<>();
            RecyclerView.Adapter adapter = new ConfigurationPageAdapter(menuEntries);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new ListDividerDecoration(this));

            // The subscription is bound to the activity lifecycle through
            // createLifecycleDisposable, and errors go to RxUtils.logError.
            createLifecycleDisposable()
                    .add(mainMenuFactory.getMenuEntries()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    newEntries -> updateEntries(menuEntries, adapter, newEntries),
                                    RxUtils.logError)
                    );
        }
    }

    private static void updateEntries(List menuEntries, RecyclerView.Adapter adapter, List newEntries) throws Throwable {
        // An empty emission is ignored, so the entries already on screen stay.
        if (!newEntries.isEmpty()) {
            menuEntries.clear();
            menuEntries.addAll(newEntries);

            adapter.notifyDataSetChanged();
        }
    }

    private void createMenuFactory() {
        mainMenuFactory = new MainMenuFactory(this, ServiceProvider.getUserFeatureRepository());
    }


}
