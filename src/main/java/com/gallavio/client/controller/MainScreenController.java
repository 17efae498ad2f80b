/*
 * Drives the app's main screen. It keeps a list of widgets and swaps the current one when a bottom
 * bar item, the back button or a call such as scheduleGalleryScroll asks for it. It opens other
 * screens from the side drawer once the drawer has settled. Subclasses map widget ids to bottom
 * bar indexes, build the widgets and decide whether the background task may run. The constructor
 * registers on the bus and starts two RxJava pipelines, one showing a storage quota dialog while
 * uploading and one committing pending changes after resumes; onDestroy undoes both. Bus messages
 * become croutons, dialogs or calls to protected hooks that subclasses can override.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import analytics.AnalyticsManager;

import app.bus.Bus;
import app.bus.MessageBus;
import app.bus.MessageHandler;

import java.util.Optional;

import app.display.BaseScreen;
import app.display.FileImporter;
import app.display.ItemScrollable;
import app.display.MainScreen;
import app.display.ScreenContainer;
import app.display.ScreenNavigator;
import app.display.ScrollableScreen;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import app.localization.MessageResolver;

import app.family.SessionMonitor;

import app.navigation.Launcher;

import app.dialog.DialogHelper;
import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;

import app.plugins.SourceManager;
import app.plugins.SyncSource;


import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.dropped.ExternalService;
import app.dropped.ExternalServiceUtils;

import widget.BackPressHandler;
import widget.TabbedScreen;
import sourceview.TabbedSourceView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Implements MessageHandler so the bus can deliver refresh, error, highlight and label messages to
 * receiveMessage.
 */
public abstract class MainScreenController implements MessageHandler {
    /**
     * Log tag shared by every Logger call in this class.
     */
    private static final String MAIN_SCREEN_CONTROLLER = "MainScreenController";

    /**
     * All the widgets identifiers
     */
    public enum WidgetId {
        GALLERY_WIDGET,
        HIGHLIGHT_WIDGET,
        ALBUM_WIDGET,
        FOLDERS_WIDGET,
        SHARE_WIDGET
    }

    /**
     * Reads the default from the singleton Controller's customization on each call, so callers
     * always get the value current at that moment.
     */
    public static WidgetId getDefaultWidgetId() {
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        return customization.getDefaultWidgetId();
    }

    /**
     * Bottom bar index of the selected item. Only the constructor and onBottomBarItemSelected
     * assign it; openWidget, showWidgetAtTab and showDefaultWidget leave it unchanged, and
     * isDefaultWidgetSelected compares against it.
     */
    private int currentIndex;

    protected final MainScreen screen;
    protected final Configuration configuration;
    protected final ScreenNavigator screenNavigator;
    protected final SourceManager sourceManager;
    protected final Customization customization;
    protected final MessageResolver stringProvider;
    protected final NotificationController syncController;
    protected final Launcher eventRouter;
    protected final Controller controller;

    protected FeatureFlags accountQuota;

    /**
     * Source of the new-family-items flag; onResume subscribes to it, and
     * showNewFamilyItemsSnackbar marks the items read through it.
     */
    private final FamilySnackbarStore eventSubscriptions;
    protected final SubscriptionFeatures subscriptionSupport;

    /**
     * Holds the constructor's two pipelines and the current snackbar subscription, so onDestroy
     * can dispose all of them with one call.
     */
    private final CompositeDisposable disposables;

    /**
     * The snackbar subscription from the latest onResume, kept so the next resume can drop it
     * before subscribing again.
     */
    private Disposable snackbarSubscription;

    // The list of all the widgets
    protected Vector<ScreenContainer> widgets = new Vector<ScreenContainer>();

    // The current widget, null until a widget is shown
    protected ScreenContainer currentWidget = null;

    /**
     * Emits once per onResume; the constructor's second pipeline turns these emissions into
     * commitPendingChanges calls.
     */
    private final PublishSubject<Boolean> resumeSubject = PublishSubject.create();

    public MainScreenController(Controller controller, MainScreen screen, FeatureFlags accountQuota, Launcher eventRouter, SubscriptionFeatures subscriptionSupport) {
        // Starts on the default widget's bottom bar index, so isDefaultWidgetSelected is true
        // until the user picks another bottom bar item.
        this.currentIndex = getWidgetIndex(getDefaultWidgetId());

        this.screen = screen;

        this.configuration = controller.getConfiguration();
        this.screenNavigator = controller.getConnectionProvider();
        this.sourceManager = controller.getTaskQueue();
        this.stringProvider = controller.getStorage();
        this.customization = controller.getCustomization();
        this.syncController = controller.getNotificationController();
        this.eventRouter = eventRouter;
        this.controller = controller;
        this.accountQuota = accountQuota;
        eventSubscriptions = new FamilySnackbarStore();
        this.subscriptionSupport = subscriptionSupport;

        // Paired with unregisterBusReceivers, which onDestroy calls.
        registerBusReceivers();

        disposables = new CompositeDisposable();
        // Only true values from the uploading state pass. takeUntil ends the stream at the first
        // value for which the screen is null; since screen is final, the stream either never ends
        // or ends after its first value.
        Observable<Boolean> restrictedStateIfNotVisible = UploadingState.getInstance().observe()
                .takeUntil((Boolean value) -> isContextMissing(screen, value))
                .filter(value -> isTrue(value));

        // At most one true value per ten minutes reaches the quota check; values at 0, 4 and 11
        // minutes let through 0 and 11. checkAccountQuota emits true when there is room, so the
        // isFalse filter passes only false results to onQuotaTrigger. The check subscribes on the
        // io scheduler and the dialog runs on the main thread.
        Observable<Boolean> throttleFirst = restrictedStateIfNotVisible
                .throttleFirst(10, TimeUnit.MINUTES)
                .flatMap(value -> fetchAccountStatusOnUpdate(value))
                .filter(value -> isFalse(value))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        disposables.add(
                throttleFirst
                        .subscribe(value -> onQuotaTrigger(value), RxUtils.logError)
        );
        // Each resume waits two seconds, then at most one commit per minute goes through. Resumes
        // at 0 s and 30 s arrive at 2 s and 32 s; the second falls inside the window opened at 2
        // s, so only one commit runs. delay moves emissions to RxJava's computation scheduler, so
        // commitPendingChanges does not run on the main thread.
        disposables.add(
                resumeSubject
                        .delay(2, TimeUnit.SECONDS)
                        .throttleFirst(1, TimeUnit.MINUTES)
                        .subscribeOn(Schedulers.io())
                        .subscribe(value -> onCommitTrigger(value), RxUtils.logError)
        );
    }

    /**
     * The value is ignored; only whether the screen is missing matters.
     */
    private static boolean isContextMissing(MainScreen screen, Boolean value) throws Throwable {
        return screen == null;
    }

    private static boolean isTrue(Boolean aBoolean) throws Throwable {
        return aBoolean;
    }

    private static boolean isFalse(Boolean aBoolean) throws Throwable {
        return !aBoolean;
    }

    private ObservableSource<Boolean> fetchAccountStatusOnUpdate(Boolean aBoolean) throws Throwable {
        return checkAccountQuota();
    }

    /**
     * Asks for the quota only when no credential check is pending and the customization enables
     * quota checks. The mapped value is true when the quota is unlimited, has no limit, or used is
     * below it; used 100 of quota 100 gives false. Otherwise it emits a single false, which the
     * caller's isFalse filter also lets through.
     */
    private ObservableSource<Boolean> checkAccountQuota() throws Exception {
        if (!configuration.isCredCheckPending() && controller.getCustomization().isQuotaCheckEnabled()) {
            return controller.getScreenHandler().observeQuota()
                    .map(quota -> quota.isUnlimited() || quota.getQuota() == null || quota.getUsed() < quota.getQuota())
                    .toObservable();
        }
        return Observable.just(Boolean.FALSE);
    }

    private void onQuotaTrigger(Boolean aBoolean) throws Throwable {
        checkServerQuota();
    }

    private void onCommitTrigger(Boolean aBoolean) throws Throwable {
        commitPendingChanges();
    }

    private void onNewItemsTrigger(Boolean aBoolean) throws Throwable {
        showNewFamilyItemsSnackbar();
    }

    /**
     * Returns the field itself, so callers that add to or remove from it change the controller's
     * own list.
     */
    public Vector<ScreenContainer> getWidgets() {
        return widgets;
    }

    /**
     * Uses Vector.contains, so a widget equal to one already listed is not added twice.
     */
    protected void addWidget(ScreenContainer widget) {
        if (!getWidgets().contains(widget)) {
            getWidgets().add(widget);
        }
    }

    /**
     * Null before the first widget is shown and after refreshScreen(true) or onDestroy.
     */
    public ScreenContainer getCurrentWidget() {
        return currentWidget;
    }

    /**
     * Open the requested widget
     * @param widgetId the id of the requested widget
     */
    public void openWidget(WidgetId widgetId) {
        // Passes -1 so a tabbed widget keeps whatever tab it has.
        showWidgetAtTab(widgetId, -1);
    }

    /**
     * Selects the widget with the given bottom bar index, if it is not already selected.
     *
     * @param index the index of the bottom bar item
     */
    public void onBottomBarItemSelected(int index) {
        // Reselecting the current index does nothing, so tapping the active item does not show the
        // widget again.
        if (this.currentIndex != index) {
            this.currentIndex = index;
            openWidget(getWidgetId(index));
        }
    }

    /**
     * Shows the requested widget and highlights its bottom bar item.
     *
     * @param widgetId for what widget should open
     * @param tabIndex the tab index of a tabbed screen. Should be -1 if the tab index is not requested.
     */
    public void showWidgetAtTab(final WidgetId widgetId, int tabIndex) {
        // Without a UI screen nothing is shown and currentWidget keeps its old value.
        if (screen == null) {
            return;
        }

        // showWidget has already set currentWidget, the title and the content before the tab,
        // monitor and resume steps below.
        ScreenContainer widget = showWidget(widgetId);

        // If needed show the tabs
        if (widget instanceof TabbedSourceView) {
            TabbedSourceView tabbedScreen = (TabbedSourceView) widget;

            // Reset the search of the "all" tab
            ThumbnailsGridView view = tabbedScreen.getAllTabView();
            if (view != null) {
                ThumbnailsGridViewController tabController =
                        view.getController();
                if (tabController != null) {
                    // Clears an active search on the all tab so the widget reopens unfiltered.
                    tabController.resetSearchIfActive();
                }
            }

            // Select the requested tab
            if (tabIndex != -1) {
                tabbedScreen.setCurrentTab(tabIndex);
            }
        }

        // Report the session to the monitor
        if (widget instanceof SessionMonitor) {
            SessionMonitor mr = (SessionMonitor)widget;
            mr.reportSessionToMonitor();
        }

        // The widget is resumed on every show, after its tab has been chosen.
        widget.resume();

        // Highlights the item for widgetId even when the call came from code rather than a tap;
        // currentIndex is not updated here.
        screen.setSelectedBottomBarItemId(getWidgetIndex(widgetId));

    }

    /**
     * Method that shows the widget with the passed id.
     *
     * @param id the id of the widget to be shown
     * @return the newly selected widget
     */
    private ScreenContainer showWidget(final WidgetId id) {
        Logger.debugWith(MAIN_SCREEN_CONTROLLER, () -> widgetPlatformLogMessage(id));
        // createWidget runs on every show; whether it returns a cached or a new widget is up to
        // the subclass.
        ScreenContainer newWidget = createWidget(id);
        currentWidget = newWidget;

        // Comes after currentWidget is set, because updateTitle reads the grid views through
        // currentWidget.
        updateTitle();
        updateWidgetContent();

        return newWidget;
    }

    private static String widgetPlatformLogMessage(WidgetId id) {
        return "showing widget platform " + id;
    }

    /**
     * Sets the screen title from the current grid view, or the app name if there is none.
     */
    protected void updateTitle() {
        // Tries the current tab's grid view first, then a plain grid view widget. The first one
        // that has a controller sets the action bar itself, and the app_name string is used only
        // when neither does.
        ThumbnailsGridView tabView = getTabbedGridView();
        if (tabView != null && tabView.getController() != null) {
            tabView.getController().updateActionBar();
            return;
        }
        ThumbnailsGridView gridView = getCurrentGridView();
        if (gridView != null && gridView.getController() != null) {
            gridView.getController().updateActionBar();
            return;
        }
        String title = stringProvider.getString("app_name");
        screen.setTitle(title);
    }

    /**
     * Method that returns the index of the widget with the passed id.
     *
     * @param widgetId - the id of the widget
     */
    abstract public int getWidgetIndex(WidgetId widgetId) ;

    /**
     * Method that returns the widget id of the widget with passed index
     * in the bottom bar.
     *
     * @param index the index of the widget
     * @return the id of the widget of the bottom bar item with specified position
     */
    abstract public WidgetId getWidgetId(int index);

    /**
     * Returns the widget for an id; showWidget then makes it current.
     */
    abstract protected ScreenContainer createWidget(WidgetId id);

    /**
     * Gate that startBackgroundTask checks before starting runBackgroundTask.
     */
    abstract protected boolean canStartBackgroundTask();

    /**
     * Runs the background task on a separate thread, if allowed.
     */
    private void startBackgroundTask() {
        if (!canStartBackgroundTask()) {
            return;
        }

        // A new plain thread is started on each allowed refresh; nothing here joins or tracks it.
        new Thread(this::runBackgroundTask).start();
    }

    /**
     * Called when the content of the current widget needs to be updated.
     */
    abstract public void updateWidgetContent();

    /**
     * The controller can keep references on widgets. Those references have to
     * be removed now for a clean disposal.
     */
    abstract protected void removeWidget(ScreenContainer widget);

    /**
     * Returns whether this controller's default screen is selected.
     *
     * @return true (default screen) or false otherwise.
     */
    public boolean isDefaultWidgetSelected() {
        // Compares the stored bottom bar index, not currentWidget, with the default widget's
        // index.
        return currentIndex == getWidgetIndex(getDefaultWidgetId());
    }

    /**
     * Handles the back button: goes back to the default widget, or closes the
     * screen if the default widget is already selected.
     */
    public void onBackPressed() {
        // A local copy keeps every check below on the same widget.
        ScreenContainer widget = this.currentWidget;
        if (widget == null) {
            return;
        }
        // A widget that is a BackPressHandler and returns true consumes the press. Otherwise the
        // default widget is shown, or, if it is already selected, every widget is removed and the
        // screen closes.
        if (!(widget instanceof BackPressHandler) || !((BackPressHandler) widget).onBackPressed()) {
            if (isDefaultWidgetSelected()) {
                removeWidgetsAndClose();
            } else {
                showDefaultWidget();
            }
        }
        // Runs whenever a current widget exists, including when the widget consumed the press.
        screen.reportSessionToMonitor();
    }

    /**
     * Opens the share app screen.
     */
    public void openShareScreen() {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> shareAppLogMessage());
        openScreenFromDrawer(Controller.ScreenID.SHARE_APP_SCREEN_ID);
    }

    private static String shareAppLogMessage() {
        return "showShareAppScreen";
    }

    /**
     * Opens the configuration screen.
     */
    public void openConfiguration() {
        openScreenFromDrawer(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
    }

    /**
     * Shared across all controllers
     *
     * <p>
     * Opens the docs screen.
     */
    public void openDocs() {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> docsScreenLogMessage());
        openScreenFromDrawer(Controller.ScreenID.DOCS_SCREEN);
    }

    private static String docsScreenLogMessage() {
        return "showDocsScreen";
    }

    /**
     * Shared across all controllers
     *
     * <p>
     * Opens the music screen.
     */
    public void openMusic() {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> musicLogMessage());
        openScreenFromDrawer(Controller.ScreenID.MUSIC_SCREEN);
    }

    private static String musicLogMessage() {
        return "showMusicScreen";
    }

    public void openMyConnections() {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> myConnectionsLogMessage());

        Hashtable<String, String> h = new Hashtable<>();
        h.put("MY_CONNECTIONS", "FROM_SIDEMENU");
        // Passes one argument, MY_CONNECTIONS mapped to FROM_SIDEMENU, to openWithParams once the
        // drawer is idle.
        openScreenFromDrawerWithArgs(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID, h);
    }

    private static String myConnectionsLogMessage() {
        return "showMyConnectionsScreen";
    }
    /**
     * Shared across all controllers
     *
     * <p>
     * Opens the cloud status screen.
     */
    public void openCloudStatus() {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> cloudStatusLogMessage());
        Hashtable<String, String> h = new Hashtable<>();
        h.put("CLOUD_STATUS", "FROM_SIDEMENU");

        // Same drawer path as openMyConnections, with CLOUD_STATUS mapped to FROM_SIDEMENU.
        openScreenFromDrawerWithArgs(Controller.ScreenID.CLOUD_STATUS_SCREEN, h);
    }

    private static String cloudStatusLogMessage() {
        return "showCloudStatusScreen";
    }
    /**
     * Shared across all controllers
     * <p>
     * Opens the expand phone screen.
     */
    public void openExpandPhone() {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> welleZaLogMessage());
        openScreenFromDrawer(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
    }

    private static String welleZaLogMessage() {
        return "showWelleZaScreen";
    }

    /**
     * Reports the side menu to the analytics.
     */
    public void trackSideMenuOpened() {
        String tag = controller.getStorage().getString("monitor_tag_activity_androidsidemenu");
        // Casts screen to Activity, so this needs a screen that is an Activity; the tag is read
        // from storage strings on each call.
        AnalyticsManager.monitor.trackSession((Activity) screen, tag, null);
    }

    /**
     * Refreshes the screen, optionally resetting the widgets and showing the default one.
     *
     * @param isMainScreen true to reset the widgets and show the default widget
     */
    public void refreshScreen(boolean isMainScreen) {
        // Reset current widget first
        if (isMainScreen) {
            // With isMainScreen true, the widget list and currentWidget are replaced before the
            // default widget is shown, so showDefaultWidget starts from an empty list; false keeps
            // both.
            currentWidget = null;
            widgets = new Vector<ScreenContainer>();
        }

        // Show the default widget
        if (isMainScreen) {
            showDefaultWidget();
        }

        // This step and the two after it run for both values of isMainScreen.
        reopenPlayingItem();

        showServiceIssues();
        startBackgroundTask();

    }

    private void reopenPlayingItem() {
        // Looks up the source with id 512. When its player has a pending playback or is active,
        // the source is registered as listener for the open item screen.
        BaseSource source = sourceManager.getSource(512);
        if (source != null) {
            ItemPlayer player = source.getItemPlayer();
            if (player != null && player.getPlayback() != null
                    && (player.getPlayback().getMode() == Playback.PlaybackMode.PENDING || player.isActive())) {
                screenNavigator.registerScreenListener(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, source);
            }
        }
    }

    private void runBackgroundTask() {
        // Runs on the thread started by startBackgroundTask, not on the main thread.
        controller.getSourceManager2().apply(controller.getTaskQueue(), controller);
    }

    /**
     * Destroys each widget, then drops the list and current widget, leaves the bus and disposes
     * every pipeline. Nothing here recreates the pipelines, so the quota and commit triggers stay
     * off after this call.
     */
    public void onDestroy() {
        for (ScreenContainer widget : getWidgets()) {
            widget.destroy();
        }
        widgets = new Vector<ScreenContainer>();
        currentWidget = null;
        unregisterBusReceivers();
        RxUtils.dispose(disposables);
    }

    public void onResume(BaseScreen baseScreen) {
        for (ScreenContainer widget : getWidgets()) {
            widget.resume();
        }
        // Feeds the commit pipeline; its delay and throttle decide whether a commit runs.
        resumeSubject.onNext(Boolean.TRUE);
        syncController.updateBadge();
        syncController.showPendingNotifications();
        // CompositeDisposable.remove also disposes the old subscription, so only one snackbar
        // subscription stays live after each resume.
        if (snackbarSubscription != null) {
            disposables.remove(snackbarSubscription);
        }
        // Only true values pass, and the dialog is shown on the main thread.
        snackbarSubscription = eventSubscriptions.shouldShowSnackbar()
                .filter(RxUtils.isTrue)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> onNewItemsTrigger(value), RxUtils.logError);
        disposables.add(snackbarSubscription);
    }

    /**
     * Pauses all the widgets
     */
    public void onPause() {
        Vector<ScreenContainer> widgetsList = getWidgets();
        // Pauses each widget in list order; unlike onResume, nothing else is touched.
        Enumeration widgets = widgetsList.elements();
        while (widgets.hasMoreElements()) {
            ScreenContainer widget = (ScreenContainer) widgets.nextElement();
            widget.pause();
        }
    }

    public boolean hasUiScreen() {
        return screen != null;
    }

    /**
     * Show the default widget for this controller.
     */
    public void showDefaultWidget() {
        // Goes through openWidget with the default id, so currentIndex keeps its value.
        openWidget(getDefaultWidgetId());
    }

    public ThumbnailsGridView getTabbedGridView() {
        TabbedScreen tabbedScreen = getTabbedScreen();
        // Null when the current widget is not a TabbedScreen.
        return tabbedScreen != null ? tabbedScreen.getCurrentTabView() : null;
    }

    protected TabbedScreen getTabbedScreen() {
        ScreenContainer widget = this.currentWidget;
        if (widget instanceof TabbedScreen) {
            return (TabbedScreen) widget;
        }
        return null;
    }

    public ThumbnailsGridView getCurrentGridView() {
        ScreenContainer widget = this.currentWidget;
        if (widget instanceof ThumbnailsGridView) {
            return (ThumbnailsGridView) widget;
        }
        return null;
    }

    public void scrollToTop() {
        ScreenContainer widget = this.currentWidget;
        if (widget instanceof ScrollableScreen) {
            ((ScrollableScreen) widget).scrollToTop();
        }
    }

    /**
     * Shows the gallery and scrolls it to an item
     *
     * @param itemIndex the index in the gallery to scroll to
     */
    public void scheduleGalleryScroll(final long itemIndex) {
        // Posted to the main looper, so it can be called from any thread and runs after the main
        // thread's current message.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(() -> showGalleryItemDelayed(itemIndex));
    }

    private void showGalleryItemDelayed(final long itemIndex) {

        showWidgetAtTab(WidgetId.GALLERY_WIDGET, 0);

        Handler mHandler = new Handler(Looper.getMainLooper());
        // Posted again, so the scroll runs in a later message than the one that switched to the
        // gallery, after main-thread work queued in between.
        mHandler.post(() -> scrollCurrentToItem(itemIndex));

    }

    /**
     * scroll the current widget to an item, if that is possible.
     */
    private void scrollCurrentToItem(long itemIndex) {
        // Does nothing when the current widget is not ItemScrollable, for example when there was
        // no UI screen and the gallery was not shown.
        ScreenContainer widget = currentWidget;
        if (widget instanceof ItemScrollable) {
            ((ItemScrollable) widget).scrollToItem(itemIndex);
        }
    }


    /**
     * Show a screen from the Drawer with arguments, once the drawer is closed
     * @param screenId ScreenID enum to be opened
     * @param args Hashtable arguments to be passed
     */
    private void openScreenFromDrawerWithArgs(Controller.ScreenID screenId, Hashtable<String, String> args) {
        // The drawer is hidden first. The navigation runs from the idle runnable, so it waits
        // until the drawer has settled.
        screen.hideDrawer();
        screen.setDrawerIdleRunnable(() -> navigateToScreenWithArgs(screenId, args));
    }

    private void openScreenFromDrawer(Controller.ScreenID screenId) {
        screen.hideDrawer();
        screen.setDrawerIdleRunnable(() -> navigateToScreen(screenId));
    }

    /**
     * Receive a message and handles it.
     *
     * @param message The message
     */
    @Override
    public void receiveMessage(BusMessage message) {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> describeBusMessage(message));
        // RefreshMessage reuses getSize as a code: 0 started, 1 complete, 2 error, 3 finished, 4
        // back to home. Codes outside 0 to 4, and messages that match no branch, are only logged.
        if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage) message;
            Logger.debugWith(MAIN_SCREEN_CONTROLLER, () -> describeRefreshMessage(refreshMessage));

            int specialCode = refreshMessage.getSize();
            switch (specialCode) {
                case 0:
                    onConfigRefresh(refreshMessage.getFile());
                    break;
                case 1:
                    onRefreshComplete(refreshMessage.getFile());
                    break;
                case 2:
                    handleRefreshError(refreshMessage.getFile());
                    break;
                case 3:
                    onRefreshFinished();
                    break;
                case 4:
                    onRefreshBackToHome();
                    break;
            }
        } else if (message instanceof ErrorNotification) {
            // Each error becomes a crouton on the current UI screen, with its text resolved
            // through stringProvider.
            CroutonContent content = ((ErrorNotification) message).toCroutonContent(this.stringProvider);
            this.screenNavigator.showCrouton(content, this.screen.getUiScreen());
        } else if (message instanceof NewHighlightsBusMessage) {
            showNewHighlightsSnackbar(((NewHighlightsBusMessage) message).getNewHighlights());
        } else if (message instanceof NewItemsInLabelBusMessage) {
            showNewLabelItemsSnackbar(((NewItemsInLabelBusMessage) message).getLabel());
        }
    }

    private static String describeBusMessage(BusMessage message) {
        return "receiveMessage " + message;
    }

    private static String describeRefreshMessage(RefreshMessage refreshMessage) {
        return "Received RefreshMessage " + refreshMessage.getSize();
    }

    /**
     * Loads the services in background and shows croutons for the ones with issues.
     */
    private void showServiceIssues() {
        // Services are listed on the io scheduler and the croutons are shown on the main thread; a
        // failure is only logged and shows no crouton.
        Observable.fromCallable(() -> loadServices())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(services -> showServiceCroutons(services), e -> logServiceCroutonError(e));
    }

    private Vector loadServices() throws Exception {
        return ExternalServiceUtils.listAvailableServices(controller);
    }

    private static void logServiceCroutonError(Throwable e) throws Throwable {
        Logger.errorWith(MAIN_SCREEN_CONTROLLER, () -> serviceCroutonErrorMessage(), e);
    }

    private void showServiceCroutons(List<ExternalService> services) {
        showServiceNotAvailableCrouton(services);
        showConnectionErrorCroutons(services);
    }

    private void showServiceNotAvailableCrouton(List<ExternalService> services) {
        // Collects the services for which isAvailableWithAttributes holds.
        final List<ExternalService> needReauth = new ArrayList<>();
        for (ExternalService service : services) {
            if (ExternalServiceUtils.isAvailableWithAttributes(service)) {
                needReauth.add(service);
            }
        }

        String croutonText;
        // No such service means no crouton. One service uses the single text with ${SERVICE_NAME}
        // replaced by its display name; two or more use the multiple text, which names none.
        if (needReauth.size() > 0) {
            if (needReauth.size() == 1) {
                croutonText = StringUtil.replaceAllOccurrences(
                        stringProvider.getString("service_not_available_crouton_text_single"),
                        "${SERVICE_NAME}",
                        needReauth.get(0).getDisplayName());
            } else {
                croutonText = stringProvider.getString("service_not_available_crouton_text_multiple");
            }
            CroutonContent croutonContent = new CroutonContent(croutonText, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
            // Tapping the crouton opens the My Connections screen; the handler returns true.
            croutonContent.setPrimaryFilter(this::openMyConnectionsAction);

            screenNavigator.showCrouton(croutonContent, this.screen.getUiScreen());
        }
    }

    private static String serviceCroutonErrorMessage() {
        return "error showing service crouton for services";
    }

    private Boolean openMyConnectionsAction(BaseScreen baseScreen) {
        screenNavigator.goToScreen(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
        return true;
    }

    private void showConnectionErrorCroutons(List<ExternalService> services) {
        for (ExternalService service : services) {
            // Each active service gets its own crouton, so three active services give three
            // croutons; tapping one opens a reconnect dialog for that service.
            if (ExternalServiceUtils.isActiveService(service)) {
                String croutonText = StringUtil.replaceAllOccurrences(
                        stringProvider.getString("service_connection_error_crouton_text"),
                        "${SERVICE_NAME}",
                        service.getDisplayName());
                CroutonContent croutonContent = new CroutonContent(croutonText, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
                croutonContent.setPrimaryFilter(baseScreen -> showReconnectDialog(service, baseScreen));
                screenNavigator.showCrouton(croutonContent, this.screen.getUiScreen());
            }
        }
    }

    private void showNewFamilyItemsSnackbar() {
        // Confirm dialog whose primary action opens the family screen through the drawer path; the
        // other action does nothing.
        String contentText = stringProvider.getString("new_items_in_your_family_snackbar_text");
        String primaryText = stringProvider.getString("new_items_in_your_family_snackbar_action");
        screenNavigator.showConfirmDialog(
                screen,
                contentText,
                primaryText,
                this::openFamilyScreen,
                RxUtils.emptyRunnable);

        // The items are marked read as soon as the dialog is shown, whatever the user then
        // chooses.
        eventSubscriptions.markReadCompletable().subscribe(RxUtils.emptyAction, RxUtils.logError);
    }

    private void openFamilyScreen() {
        openScreenFromDrawer(Controller.ScreenID.FAMILY_SCREEN);
    }

    private void showNewHighlightsSnackbar(List<Label> highlights) {
        // Picks the plural form by the number of highlights, so 1 and 3 highlights can get
        // different wording.
        String contentText = stringProvider.getQuantityString("new_highlight_snackbar", highlights.size());
        String primaryText = stringProvider.getString("new_highlight_snackbar_action_text");
        // The primary action passes the first label to deleteLabel, so it needs a non-empty list;
        // with an empty list, get(0) throws when the action runs.
        controller.getConnectionProvider().showConfirmDialog(screen,
                contentText,
                primaryText,
                () -> openHighlight(highlights),
                MainScreenController::noOpAction);
    }

    private void openHighlight(List highlights) {
        screenNavigator.deleteLabel((Label) highlights.get(0));
    }

    private static void noOpAction() {

    }

    private void showNewLabelItemsSnackbar(Label label) {
        // ${LABEL_NAME} in the message is replaced by the label's name.
        String contentText = StringUtil.
                replaceAllOccurrences(stringProvider.getString("new_items_in_label_snackbar_message"),
                        "${LABEL_NAME}",
                        label.getName());
        String primaryText = stringProvider.getString("new_items_in_label_snackbar_action");
        controller.getConnectionProvider().showConfirmDialog(screen,
                contentText,
                primaryText,
                () -> openLabel(label),
                MainScreenController::noOpSnackbar);
    }

    private void openLabel(Label label) {
        screenNavigator.deleteLabel(label);
    }

    private static void noOpSnackbar() {
        // No Op
    }

    private Boolean showReconnectDialog(ExternalService service, BaseScreen ignored) {
        Runnable runnable = () -> reconnectService(service);
        // Dialog with reconnect and cancel buttons; only reconnect has an action, which starts the
        // service authenticator. Returning true answers the crouton filter.
        String message = StringUtil.replaceAllOccurrences(
                stringProvider.getString("service_connection_error_dialog_text_message"),
                "${SERVICE_NAME}",
                service.getDisplayName());
        String reconnectButtonText = stringProvider.getString("service_connection_error_dialog_button_text_reconnect");
        String cancelButtonText = stringProvider.getString("service_connection_error_dialog_button_text_cancel");
        screenNavigator.showMultiChoiceDialog(screen, message, runnable, reconnectButtonText, null, cancelButtonText, 0L);
        return true;
    }

    private void reconnectService(ExternalService service) {
        new ServiceConnectController(screen, service, controller).showServiceAuthenticator();
    }

    protected void onConfigRefresh(SyncSource source) {
        // A source has begun to refresh.
        onRefreshStarted();
    }

    /**
     * Empty hook for subclasses, reached through onConfigRefresh.
     */
    protected void onRefreshStarted() {
    }

    protected void handleRefreshError(SyncSource source) {
        Logger.traceWith(MAIN_SCREEN_CONTROLLER, () -> sourceFailedLogMessage());
        int errorCode = source.getConfig().getStatus();
        // Status 143, 144 and 131 are ignored. 157 calls onStorageFull, 130 posts a logout trigger
        // with cause UserDisabled, and any other status does nothing.
        if (errorCode != 143 && errorCode != 144 && errorCode != 131) {
            if (errorCode == 157) {
                onStorageFull();
            } else if (errorCode == 130) {
                MessageBus.getInstance().post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled));
            }
        }
    }

    protected void onRefreshComplete(SyncSource source) {
        // A completed refresh resets the source's stored status.
        clearConfigState(source);
    }

    protected void onRefreshFinished() {
        // The base updateWidgets is empty, so this has an effect only in subclasses that override
        // it.
        updateWidgets();
    }

    protected void onRefreshBackToHome() {
    }

    public void updateWidgets() {
    }

    protected void onStorageFull() {
    }

    private void clearConfigState(SyncSource source) {
        // The status goes back to its default (128) and is saved.
        source.getConfig().setStatus(128);
        source.getConfig().save();
    }

    private void removeAllWidgets() {
        // removeWidget must not add to or remove from the widgets vector here, because the
        // for-each iterator over a Vector throws ConcurrentModificationException on such a change.
        if (getWidgets() != null) {
            for (ScreenContainer w : getWidgets()) {
                removeWidget(w);
            }
        }
    }

    private void removeWidgetsAndClose() {
        // Widgets are removed before the screen closes.
        removeAllWidgets();
        closeScreen();
    }

    protected void closeScreen() {
        // A local copy is checked for null before close is called.
        MainScreen screen = this.screen;
        if (screen != null) {
            screen.close();
        }
    }

    private void commitPendingChanges() {
        // Saves the active source ids to settings first, then commits through the app controller.
        ArrayList<Integer> activeIds = sourceManager.getActiveSourceIds();

        PlatformLocator.getSettings().saveActiveIds(activeIds);
        PlatformLocator.getAppController().commit();
    }

    private void checkServerQuota() {
        // Without a UI screen no dialog is shown. With subscriptions on, a set grace period delete
        // date shows the grace period message; otherwise a two-button upgrade dialog appears. With
        // subscriptions off, a single OK dialog shows the server-full text.
        if (hasUiScreen()) {
            if (configuration.isSubscriptionsEnabled()) {
                if (configuration.getGracePeriodDeleteDate() != null) {
                    try {
                        // If reading the remaining days or showing the message throws,
                        // setGracePeriodPopupShown is skipped and the error is logged.
                        showGracePeriodMessage(configuration.getGracePeriodRemaining());
                        configuration.setGracePeriodPopupShown(true);
                    } catch (Exception e) {
                        Logger.errorWith(MAIN_SCREEN_CONTROLLER, () -> gracePeriodErrorMessage(), e);
                    }
                } else {
                    String message = stringProvider.getString("dialog_server_full_subscriptions_enabled");
                    PlatformLocator.getDialogs().showTwoButtonDialog(screen, "", message,
                            stringProvider.getString("dialog_server_full_upgrade_option"), this::openUpgradePage,
                            stringProvider.getString("dialog_cancel"), MainScreenController::noOpCancel);
                }
            } else {
                String message = stringProvider.getString("dialog_server_full");
                DialogHelper dialogHelper = PlatformLocator.getDialogs();
                DialogHelper.DialogSpec options = new DialogHelper.DialogSpec();
                options.message = message;
                options.positiveText = stringProvider.getString("dialog_ok");
                dialogHelper.showDialog(screen, options);
            }
        }
    }

    private void showGracePeriodMessage(long remainingDays) {
        Logger.debugWith(MAIN_SCREEN_CONTROLLER, () -> gracePeriodLogMessage());
        // ${N} gets the remaining days, so 5 remaining days puts 5 into the message.
        String message = StringUtil.replaceAllOccurrences(
                stringProvider.getString("grace_period_message_upon_access"), "${N}", Long.toString(remainingDays));
        String negativeText = stringProvider.getString("dialog_ok");
        String positiveText;
        // With plan selection on, the buttons are see plans and not now; otherwise the positive
        // text is null and the negative one is OK.
        if (subscriptionSupport.isPlanSelectionEnabled()) {
            positiveText = stringProvider.getString("grace_period_message_see_plans");
            negativeText = stringProvider.getString("grace_period_message_see_plans_not_now");
        } else {
            positiveText = null;
        }
        PlatformLocator.getDialogs().showTwoButtonDialog(screen, null, message, positiveText, this::openGracePeriodPlans,
                negativeText, MainScreenController::noOpDismiss);
    }

    private void registerBusReceivers() {
        // Six message types are registered here; unregisterBusReceivers must list the same six.
        Bus.register(RefreshMessage.class, this);
        Bus.register(ErrorNotification.class, this);
        Bus.register(DownloadTaskMessage.class, this);
        Bus.register(UploadTaskMessage.class, this);
        Bus.register(NewHighlightsBusMessage.class, this);
        Bus.register(NewItemsInLabelBusMessage.class, this);
    }

    private void unregisterBusReceivers() {
        Bus.unregister(RefreshMessage.class, this);
        Bus.unregister(ErrorNotification.class, this);
        Bus.unregister(DownloadTaskMessage.class, this);
        Bus.unregister(UploadTaskMessage.class, this);
        Bus.unregister(NewHighlightsBusMessage.class, this);
        Bus.unregister(NewItemsInLabelBusMessage.class, this);
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void openGracePeriodPlans() {
        // Builds a navigation helper for the screen and calls its onStop; openUpgradePage does the
        // same but calls onStart.
        SubscriptionNavigationHelper navigationHelper = SubscriptionNavigationHelper.create(Optional.of(screen));
        navigationHelper.onStop();
    }

    private static String gracePeriodErrorMessage() {
        return "Failed to retrieve the remaining days of the grace period";
    }

    private void openUpgradePage(){
        SubscriptionNavigationHelper navigationHelper = SubscriptionNavigationHelper.create(Optional.of(screen));
        navigationHelper.onStart();
    }

    private static String sourceFailedLogMessage() {
        return "sourceFailed";
    }

    private static String gracePeriodLogMessage() {
        return "showing grace period message";
    }

    public FileImporter getCurrentScreenModel() {
        ThumbnailsGridView gridView = getTabbedGridView();
        if (gridView == null) {
            return null;
        }
        // The cast assumes the tab's grid controller is a FullSourceViewController; any other type
        // throws ClassCastException. Null is returned when there is no tabbed grid view or no
        // controller.
        FullSourceViewController controller = (FullSourceViewController)gridView.getController();
        if (controller == null) {
            return null;
        }
        return controller.getSyncHelper();
    }

    private static void noOpCancel() {
        // Nothing to do
    }

    private static void noOpDismiss() {
        // Nothing to do
    }

    private static void navigateToScreen(Controller.ScreenID screen) {
        // Looks up the singleton Controller at call time rather than using the controller field.
        Controller controller = Controller.getInstance();
        controller.getConnectionProvider().goToScreen(screen);
    }

    private static void navigateToScreenWithArgs(Controller.ScreenID screen, Hashtable args) {
        Controller controller = Controller.getInstance();
        controller.getConnectionProvider().openWithParams(screen, args);
    }

}
