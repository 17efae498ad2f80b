package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.ui.webview.BaseWebView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import app.display.MainScreen;
import app.factory.ServiceProvider;
import app.navigation.IntentBuilder;
import app.troubleshooting.TroubleshootingDialogController;
import io.reactivex.rxjava3.disposables.Disposable;
import uk.co.markormesher.android_fab.FloatingActionButton;

/**
 * The home screen: a drawer with the account and the side menu, the bottom bar that switches the
 * main widgets (gallery, highlights, albums, folders, share) and the floating button the widgets
 * attach to. The widgets themselves are built and swapped by AndroidMainScreenController.
 */
public class AndroidMainScreen extends ScreenBasicFragmentActivity implements MainScreen {

    private static final String EXTRA_DATE = "EXTRA_DATE";

    private AndroidMainScreenController mainScreenController;
    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNavigationView;
    private FloatingActionButton floatingActionButton;
    private MenuAccountView menuAccountView;
    private ActionMode actionMode;
    private Runnable drawerIdleRunnable;
    private Disposable troubleshooting;

    public static MainScreenIntentBuilder getIntentBuilder() {
        return new MainScreenIntentBuilder();
    }

    /**
     * Opens the main screen on the gallery, scrolled to the item of the given date.
     */
    public static class MainScreenIntentBuilder extends IntentBuilder {
        MainScreenIntentBuilder() {
            super(AndroidMainScreen.class);
        }

        public MainScreenIntentBuilder setDate(Long date) {
            extras.putLong(EXTRA_DATE, date);
            return this;
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.HOME_SCREEN_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actmainscreen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                mainScreenController.trackSideMenuOpened();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // A runnable queued by setDrawerIdleRunnable runs once, when the drawer settles.
                if (newState == DrawerLayout.STATE_IDLE && drawerIdleRunnable != null) {
                    Runnable run = drawerIdleRunnable;
                    drawerIdleRunnable = null;
                    run.run();
                }
            }
        });
        drawerToggle.syncState();

        floatingActionButton = findViewById(R.id.floating_action_button);
        mainScreenController = new AndroidMainScreenController(this, Controller.getInstance(), this,
                ServiceProvider.createActivityTracker(), ServiceProvider.createPhotoSyncController());

        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this::onSideMenuItemSelected);
        menuAccountView = navigationView.getHeaderView(0).findViewById(R.id.menu_account_view);
        menuAccountView.setMainScreenCtrl(mainScreenController);

        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            mainScreenController.onBottomBarItemSelected(item.getItemId());
            return true;
        });

        mainScreenController.restoreTabsState(savedInstanceState);
        if (savedInstanceState == null) {
            mainScreenController.showDefaultWidget();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_DATE)) {
            mainScreenController.scheduleGalleryScroll(intent.getLongExtra(EXTRA_DATE, 0));
        }
        if (intent.hasExtra("EXTRA_WIDGET_ID")) {
            mainScreenController.openWidget((MainScreenController.WidgetId) intent.getSerializableExtra("EXTRA_WIDGET_ID"));
        }
        if (intent.hasExtra("OpenTvPanel")) {
            ServiceProvider.getTvPanelHelper(this).open();
        }
        if (intent.hasExtra("OpenCustomerExternalService")) {
            startActivity(BaseWebView.getIntentBuilder().withUrl(ServiceProvider.getCustomization().getCustomerExternalServiceUrl()).build(this));
        }
    }

    private boolean onSideMenuItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuid_drawer_cloud_status) {
            mainScreenController.openCloudStatus();
        } else if (id == R.id.menuid_drawer_docs) {
            mainScreenController.openDocs();
        } else if (id == R.id.menuid_drawer_music) {
            mainScreenController.openMusic();
        } else if (id == R.id.menuid_drawer_expand_phone) {
            mainScreenController.openExpandPhone();
        } else if (id == R.id.menuid_drawer_my_connections) {
            mainScreenController.openMyConnections();
        } else if (id == R.id.menuid_drawer_share_app) {
            mainScreenController.openShareScreen();
        } else if (id == R.id.menuid_drawer_configuration) {
            mainScreenController.openConfiguration();
        } else {
            return false;
        }
        hideDrawer();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainScreenController.onResume(this);
        mainScreenController.updateAccountMenu(menuAccountView, ServiceProvider.createProfileHelper(getApplicationContext()));
        troubleshooting = TroubleshootingDialogController.create(this).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainScreenController.onPause();
        troubleshooting.dispose();
    }

    @Override
    protected void onDestroy() {
        mainScreenController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mainScreenController.saveTabsState(outState);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(findViewById(R.id.navigation_view))) {
            hideDrawer();
        } else {
            mainScreenController.onBackPressed();
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }

    /** Ends the multiselect mode of the widget being left, if one is on. */
    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    public void hideFloatingActionButton() {
        floatingActionButton.hide(false);
    }

    @Override
    public void hideDrawer() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setSelectedBottomBarItemId(int selectedBottomBarItemId) {
        bottomNavigationView.getMenu().findItem(selectedBottomBarItemId).setChecked(true);
    }

    @Override
    public int getSelectedItemPluginId() {
        return mainScreenController.getWidgetIdForPlugin(bottomNavigationView.getSelectedItemId());
    }

    @Override
    public void setDrawerIdleRunnable(Runnable run) {
        drawerIdleRunnable = run;
    }

    @Override
    public void reportSessionToMonitor() {
        mainScreenController.reportScreenOpened(this, mainScreenController.getCurrentWidget());
    }

    @Override
    public void close() {
        finish();
    }
}
