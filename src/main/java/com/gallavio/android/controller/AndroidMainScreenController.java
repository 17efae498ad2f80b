package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import analytics.AnalyticsManager;
import app.analytics.auth.AuthenticationReporter;
import java.util.Optional;
import app.display.ScreenContainer;
import app.analytics.EventExtras;
import fab.FabAttachable;
import app.factory.ServiceProvider;
import app.family.SessionMonitor;
import app.navigation.Launcher;
import tracking.AnalyticsParams;
import app.dialog.PlatformLocator;
import app.plugins.SyncSource;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.FragmentPageFactory;
import com.gallavio.android.activities.FragmentNavigator;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.fragments.GalleryAlbumsFragment;
import com.gallavio.android.fragments.HighlightsFragment;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.StorageQuotaText;
import com.gallavio.client.controller.SubscriptionFeatures;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.folders.ui.FoldersFragment;
import com.gallavio.ui.share.ShareFragment;
import com.gallavio.uploadall.ImportStatus;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import refreshable.NoTabsScreen;
import refreshable.RefreshableScreen;

import java.util.Vector;

import uk.co.markormesher.android_fab.FloatingActionButton;

/**
 * The default Android main screen controller
 */
public class AndroidMainScreenController extends MainScreenController implements FragmentPageFactory {

    private static final String TAG_LOG = "AndroidMainScreenController";
    /**
     * Bundle keys: one holds the tags of all visited tab fragments, the other the tag of the
     * current tab.
     */
    private static final String CURRENT_TABS_TAG = "CURRENT_TABS_TAG";
    private static final String CURRENT_TAB_TAG = "CURRENT_TAB_TAG";

    protected final Context appContext;

    public AndroidMainScreenController(Context context, Controller controller, AndroidMainScreen screen,
                                       Launcher launcher,SubscriptionFeatures subscriptionFeatures ) {
        super(controller, screen, PlatformLocator.getFeatures(), launcher, subscriptionFeatures);
        // Only the application context is kept, so the controller holds no reference to the
        // activity's context.
        appContext = context.getApplicationContext();
    }

    /**
     * Refreshable screens report their plugin label as ITEM, under their own activity name when
     * one is set. Session monitors report themselves and skip the generic report. Other screens
     * report a plain activity with empty extras.
     */
    public void reportScreenOpened(Activity activity, ScreenContainer screen) {
        AnalyticsParams extras = new AnalyticsParams();
        ActivityName activityName = null;
        if (screen instanceof RefreshableScreen) {
            RefreshableScreen refreshableScreen = (RefreshableScreen) screen;
            SyncSource refreshablePlugin = refreshableScreen.getRefreshablePlugin();
            activityName = refreshableScreen.getReportActivityName();
            extras.put(ExtraKey.ITEM,
                    EventExtras.helper.itemExtraForSource(refreshablePlugin.getLabel()));

        } else if (screen instanceof SessionMonitor) {
            ((SessionMonitor) screen).reportSessionToMonitor();
            return;
        }
        if(activityName != null){
            AnalyticsManager.monitor.reportNamedActivity(activity, activityName, extras);
        }else{
            AnalyticsManager.monitor.reportActivity(activity, extras);
        }
    }

    public void checkAuthentication() {
        // passAuthCheck accepts every value, so the decision to report is made in
        // reportAuthCompletion.
        AuthenticationReporter.create(AnalyticsManager.monitor).observeShouldReport()
                .filter(AndroidMainScreenController::passAuthCheck)
                .subscribeOn(Schedulers.io())
                .subscribe(AndroidMainScreenController::reportAuthCompletion);
    }

    /**
     * Rebuilds the widget list from fragments that survived recreation, matching them by the tags
     * written in saveTabsState. Does nothing for a null bundle.
     */
    public void restoreTabsState(Bundle savedInstanceState) {
        Logger.traceWith(TAG_LOG, AndroidMainScreenController::restoreTabsStateMessage);
        if (savedInstanceState != null) {
            String[] tabTags = savedInstanceState.getStringArray(CURRENT_TABS_TAG);
            if (tabTags != null) {
                for (String tag : tabTags) {
                    Logger.debugWith(TAG_LOG, () -> restoringTabMessage(tag));
                    FragmentActivity activity = (FragmentActivity) screen;
                    Fragment tabFragmentHome = FragmentNavigator.findFragment(activity, tag);
                    // A tag whose fragment is gone or is not a ScreenContainer is skipped.
                    if (tabFragmentHome instanceof ScreenContainer) {
                        addWidget((ScreenContainer) tabFragmentHome);
                    }
                }
            }

            //restore the current TAB
            String currentTabTag = savedInstanceState.getString(CURRENT_TAB_TAG);
            if (currentTabTag != null) {
                Logger.debugWith(TAG_LOG, () -> restoringCurrentTabMessage(currentTabTag));
                FragmentActivity activity = (FragmentActivity) screen;
                Fragment tabFragmentOld = FragmentNavigator.findFragment(activity, currentTabTag);
                if (tabFragmentOld instanceof ScreenContainer) {
                    ScreenContainer oldTabFragment = (ScreenContainer) tabFragmentOld;
                    // The current tab is restored before the loop below, so that loop keeps it.
                    currentWidget = oldTabFragment;
                    addWidget(oldTabFragment);
                    tabFragmentOld.onHiddenChanged(false);
                }
            }

            //remove all fragments from the tree that are not the current widget
            for (ScreenContainer screen : getWidgets()) {
                if (screen != getCurrentWidget()) {
                    FragmentNavigator.removeFragment((FragmentActivity) this.screen, (Fragment) screen);
                }
            }
        }
    }

    /**
     * Tags are written in widget order. A fragment without a tag, or a missing current widget, is
     * saved as null.
     */
    public void saveTabsState(Bundle outState) {
        Logger.traceWith(TAG_LOG, AndroidMainScreenController::saveTabsStateMessage);
        if (outState != null) {
            Vector<ScreenContainer> widgets = getWidgets();
            if (widgets != null) {
                //save all the visited tabs
                String[] tabTags = new String[widgets.size()];
                for (int i = 0; i < widgets.size(); i++) {
                    ScreenContainer screen = widgets.get(i);
                    tabTags[i] = getFragmentTag((Fragment)screen);
                    // The level is checked first so the message string is built only when it will
                    // be logged.
                    if (Logger.isLoggable(2)) {
                        Logger.debug(TAG_LOG, "Saving tab tag: " + tabTags[i]);
                    }
                }

                outState.putStringArray(CURRENT_TABS_TAG, tabTags);
            }

            //save the current TAB tag
            String currentTabTag = getFragmentTag((Fragment) getCurrentWidget());
            Logger.debugWith(TAG_LOG, () -> savingCurrentTabMessage(currentTabTag));
            outState.putString(CURRENT_TAB_TAG, currentTabTag);
        }
    }

    @Override
    protected ScreenContainer createWidget(WidgetId widgetId){

        ((AndroidMainScreen)screen).closeActionMode();

        Fragment currentFragment = (Fragment) currentWidget;

        FragmentActivity activity = ((FragmentActivity)screen);
        AppBarLayout appbar = (AppBarLayout)activity.findViewById(R.id.appbar);
        if(appbar != null) {
            appbar.setExpanded(true);
        }
        // The ordinal of widgetId is the page position. createPage and getPageTitle map it back
        // through WidgetId.values(), so the enum order defines the pages.
        ScreenContainer tabFragment = (ScreenContainer) FragmentNavigator.showPage(this, activity, currentFragment, widgetId.ordinal(), false);
        addWidget(tabFragment);

        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tablayout);
        if(!(tabFragment instanceof NoTabsScreen)){
            tabLayout.setVisibility(View.GONE);
        }
        return tabFragment;
    }


    @Override
    protected boolean canStartBackgroundTask(){
        // Background tasks start only when the checked permissions are granted.
        return Permissions.PermissionChecker.create(appContext).isGranted();
    }


    @Override
    protected void onRefreshFinished() {
        super.onRefreshFinished();
        // The Wi-Fi lock is taken in onRefreshStarted and released here; keep the two paired.
        AppInitializer.getInstance().releaseWifiLock();
    }

    @Override
    protected void onRefreshStarted() {
        super.onRefreshStarted();
        AppInitializer.getInstance().acquireWifiLock(appContext);
    }

    public void openAccountSettings() {
        Activity activity = (Activity)screen;
        activity.startActivity(AndroidAccountSettingsScreen.getIntentBuilder().build(activity));
    }

    public void onNotificationLabelClicked(long labelId, String notificationType) {
        Logger.infoWith(TAG_LOG, () -> labelScreenMessage(labelId, notificationType));
        Label label = controller.getLabels().getLabelById(labelId);
        openLabelScreen(notificationType, label);
    }

    public void hideDrawerAndSchedule(){
        this.screen.hideDrawer();
        // Sync is deferred until the drawer becomes idle after hiding.
        this.screen.setDrawerIdleRunnable(this::syncAfterDrawerClosed);
    }

    public void syncAfterDrawerClosed() {
        ServiceProvider.createStartupController(Optional.of(screen)).onStart();
    }

    public void updateAccountMenu(MenuAccountView nodeViewAccount, ProfileHelper profileHelper) {
        if (nodeViewAccount != null) {
            Configuration configuration = controller.getConfiguration();
            // The picture is reloaded once per raised flag. The flag is then cleared and the
            // change announced through notifyChanged().
            boolean loadProfilePicture = configuration.isUpdateProfilePicture();
            nodeViewAccount.loadProfilePicture(loadProfilePicture);
            if(loadProfilePicture){
                configuration.setUpdateProfilePicture(false);
                configuration.notifyChanged();
            }

            StorageQuotaText storageQuotaText = new StorageQuotaText(this.stringProvider, configuration);
            nodeViewAccount.setStorageText(storageQuotaText.getSummary());
            // The account name is set only when a profile helper is given.
            if(profileHelper != null) {
                nodeViewAccount.setAccountName(profileHelper.getDisplayName(configuration));
            }
        }
    }

    @Override
    public String getPageTitle(int position) {

        // The position is a WidgetId ordinal, and out-of-range values throw. Example: the album
        // tag becomes "LabelsFragment_ALBUM_WIDGET". Unlisted ids return null.
        WidgetId widgetId = WidgetId.values()[position];
        String fragmentTag = null;
        switch (widgetId) {
            case GALLERY_WIDGET:
                fragmentTag =  "AndroidSourcePagerView" + "_" + widgetId;
                break;
            case HIGHLIGHT_WIDGET:
                fragmentTag = "HighlightsFragment";
                break;
            case FOLDERS_WIDGET:
                fragmentTag = "FoldersFragment";
                break;
            case ALBUM_WIDGET:
                fragmentTag =  "LabelsFragment" + "_" + widgetId;
                break;
            case SHARE_WIDGET:
                fragmentTag =  "ShareFragment";
                break;
        }

        return fragmentTag;
    }

    @Override
    public void updateWidgetContent(){
        ScreenContainer container = getCurrentWidget();
        AndroidMainScreen mainScreen = (AndroidMainScreen)screen;
        // The speed dial is reset before attaching, so no adapter from the previous tab stays on
        // the shared button.
        if(container instanceof FabAttachable){
            FabAttachable fabAttachable = (FabAttachable)container;
            FloatingActionButton fab = mainScreen.getFloatingActionButton();
            if(fab != null){
                resetSpeedDial(fab);
                fabAttachable.attachToFloatingActionButton(fab);
            }
        }else{
            // Widgets that are not FabAttachable get no button at all.
            mainScreen.hideFloatingActionButton();
        }
    }

    @Override
    public Fragment createPage(int position) {

        Fragment widgetFragment = null;
        WidgetId widgetId = WidgetId.values()[position];

        switch (widgetId) {
            case GALLERY_WIDGET:
                // The gallery fragment is not created here. It is the content of task queue item
                // 2048, the same id used in the highlights arguments and in getWidgetIdForPlugin.
                widgetFragment = findFragment(2048);
                break;
            case HIGHLIGHT_WIDGET:
                widgetFragment = new HighlightsFragment();
                Bundle args = new Bundle();
                args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{Labels.Origin.FLASHBACK.toString()});
                args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
                args.putString("EXTRA_LAYOUT_TYPE", "GRID");
                args.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", appContext.getResources().getDimensionPixelSize(R.dimen.highlight_card_min_width));
                widgetFragment.setArguments(args);
                break;
            case FOLDERS_WIDGET:
                return new FoldersFragment();
            case ALBUM_WIDGET:
                widgetFragment = GalleryAlbumsFragment.create(appContext);
                break;
            case SHARE_WIDGET:
                widgetFragment = new ShareFragment();
                break;
        }

        // This is null when the task queue item held no fragment.
        if(widgetFragment != null){
            Logger.traceWith(TAG_LOG, () -> widgetCreatedMessage(widgetId));
            addWidget((ScreenContainer) widgetFragment);
        }else{
            Logger.infoWith(TAG_LOG, () -> missingFragmentMessage(position));
        }

        return widgetFragment;
    }

    private Fragment findFragment(int pluginId) {
        return (Fragment) controller.getTaskQueue().getSourceById(pluginId).getTemplateData();
    }

    private void resetSpeedDial(FloatingActionButton fab) {
        fab.closeSpeedDialMenu();
        fab.setSpeedDialMenuAdapter(null);
    }

    @Override
    public int getWidgetIndex(WidgetId widgetId) {
        // Maps each widget to its navigation bar menu id. The default is reached only if WidgetId
        // gains an unlisted constant.
        switch (widgetId) {
            case GALLERY_WIDGET:
                return R.id.navigation_bar_gallery;
            case HIGHLIGHT_WIDGET:
                return R.id.navigation_bar_highlights;
            case FOLDERS_WIDGET:
                return R.id.navigation_bar_folders;
            case ALBUM_WIDGET:
                return R.id.navigation_bar_album;
            case SHARE_WIDGET:
                return R.id.navigation_bar_share;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public int getWidgetIdForPlugin(int index) {

        // Only the gallery widget has a plugin id, 2048; every other widget gives 0.
        switch (getWidgetId(index)) {
            case GALLERY_WIDGET:
                return 2048;
            default:
                return 0;
        }
    }

    @Override
    public WidgetId getWidgetId(int index) {

        // Unknown menu ids fall back to the default widget.
        switch (index) {
            case R.id.navigation_bar_gallery:
                return WidgetId.GALLERY_WIDGET;
            case R.id.navigation_bar_highlights:
                return WidgetId.HIGHLIGHT_WIDGET;
            case R.id.navigation_bar_folders:
                return WidgetId.FOLDERS_WIDGET;
            case R.id.navigation_bar_album:
                return WidgetId.ALBUM_WIDGET;
            case R.id.navigation_bar_share:
                return WidgetId.SHARE_WIDGET;
            default:
                return getDefaultWidgetId();
        }
    }


    public String getFragmentTag(Fragment fragment) {

        if (fragment != null) {
            return fragment.getTag();
        }

        return null;
    }

    @Override
    protected void removeWidget(ScreenContainer currentWidget) {
        if (currentWidget instanceof Fragment) {
            Fragment fragment = (Fragment) currentWidget;
            FragmentNavigator.removeFragment((FragmentActivity) screen, fragment);
        }
    }

    private static String restoreTabsStateMessage() {
        return "restoreTabsState";
    }

    private static String restoringTabMessage(String tag) {
        return "Restoring tab: " + tag;
    }

    private static String restoringCurrentTabMessage(String tag) {
        return "Restoring current tab: " + tag;
    }

    private static String saveTabsStateMessage() {
        return "saveTabsState";
    }

    private static String savingCurrentTabMessage(String tag) {
        return "Saving current tab tag: " + tag;
    }

    /**
     * Accepts every value.
     */
    private static boolean passAuthCheck(Boolean shouldReport) throws Throwable {
        return true;
    }

    private static boolean passSyncCheck(Boolean shouldReport) throws Throwable {
        return true;
    }

    /**
     * When reporting is due, the event depends on whether the backup uploader reports at least one
     * media item. Errors go to RxUtils.logError.
     */
    private static void reportAuthCompletion(Boolean shouldReport) throws Throwable {
        if(shouldReport){
            ImportStatus importStatus = ServiceProvider.createBackupUploader();
            importStatus.getConfigFlag()
                    .filter(AndroidMainScreenController::passSyncCheck)
                    .flatMapSingle(configFlag -> reportAuthOnSignup(importStatus, configFlag))
                    .subscribeOn(Schedulers.io())
                    .subscribe(AndroidMainScreenController::reportEvent, RxUtils.logError);
        }else{
            Logger.debugWith(TAG_LOG, AndroidMainScreenController::noReportMessage);
        }
    }
    private static String noReportMessage() {
        return "No need to report at this time, it was already done or the authentication was not tracked as started yet";
    }

    private static void reportEvent(Event event) throws Throwable {
        AuthenticationReporter.create(AnalyticsManager.monitor).reportEvent(event);
    }

    private static SingleSource<Event> reportAuthOnSignup(ImportStatus importStatus, Boolean hasConfig) throws Throwable {
        return importStatus.hasAtLeastOneMedia()
                .map(AndroidMainScreenController::authCompletedEvent);
    }

    private static Event authCompletedEvent(Boolean atLeastOne) throws Throwable {
        Event result;
        if(atLeastOne){
            Logger.debugWith(TAG_LOG, () -> firstSyncSignupMessage());
            result = Event.AUTHENTICATION_COMPLETED_SIGNUP;
        }else{
            Logger.debugWith(TAG_LOG, () -> firstSyncLoginMessage());
            result = Event.AUTHENTICATION_COMPLETED_LOGIN;
        }
        return result;
    }

    private static String firstSyncLoginMessage() {
        return "This is the first sync but cloud is not empty - seems a login";
    }

    private static String firstSyncSignupMessage() {
        return "This is the first sync and cloud is empty - seems a signup";
    }

    private void openLabelScreen(String notificationType, Label label) {
        // Uses the global Controller instance, not this controller's field.
        Controller.getInstance().getConnectionProvider().renameLabel(label, notificationType);
    }

    private static String widgetCreatedMessage(WidgetId widget) {
        return "Created fragment for widget id " + widget;
    }

    private static String missingFragmentMessage(int position) {
        return "Cannot find an appropriate fragment for widget id " + position;
    }

    private static String labelScreenMessage(long labelId, String notificationType) {
        return "Going to open the label scree for notification: labelId " + labelId + " notificationType: " + notificationType;
    }
}
