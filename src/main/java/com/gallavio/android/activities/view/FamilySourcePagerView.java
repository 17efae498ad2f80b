/*
 * A fragment that pages through family-shared media sources as tabs and switches between a content
 * state, an empty state and a create-family placeholder. refreshFamilyView is the central step: it
 * picks the state, processes any pending invite, invalidates the options menu and refreshes the
 * grids. Bus messages, metadata changes, resume and unhide all lead to it, bus messages through
 * runOnUIThread. The model-change handler is registered in onCreateView and removed in onDestroy;
 * invite and leave-or-delete handlers live only from onResume to onPause. Menu actions launch
 * AndroidPickItemsFromSource with request code 2, and onActivityResult shares the picked items and
 * tracks one analytics event per media type.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.UiUtils;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.AndroidSourcePagerView;
import com.gallavio.android.controller.FamilyInviteJoinerController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.MediaPagerAdapter;
import com.gallavio.client.controller.MetadataChangeListener;
import com.gallavio.client.controller.ScreenPagerAdapter;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.storage.Record;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;

import app.bus.MessageBus;
import app.bus.MessageHandler;

import app.dialog.PlatformLocator;

import app.mediametadata.MediaMetadataUtils;

import app.plugins.SyncSource;

import analytics.AnalyticsManager;

import tracking.AnalyticsParams;

import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class FamilySourcePagerView extends AndroidSourcePagerView implements MessageHandler, MetadataChangeListener {

    private View contentView;
    private FrameLayout createFamilyContainer;

    public static FamilySourcePagerView getNewInstance() {
        FamilySourcePagerView view = new FamilySourcePagerView();
        Bundle args = new Bundle();
        // The plugin id 1024 travels in the arguments Bundle, which Android keeps when it
        // recreates the fragment.
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 1024);
        view.setArguments(args);
        return view;
    }

    private boolean pendingRefresh = false;
    private Controller controller = AppInitializer.fromContext(getContainerActivity()).getController();

    //region Constructors

    public FamilySourcePagerView() {
        // Each instance starts the family refresh on a new thread and does not wait for it.
        loadFamilyDataAsync();
    }

    //endregion Constructors

    //region View creation

    private void initPlaceholder(View viewPagerView) {
        ViewGroup container = ((ViewGroup) viewPagerView.findViewById(R.id.family_empty_view_pager));
        // View.inflate with a non-null root attaches the layout to the container and returns the
        // container, so the lookup below searches the whole empty pager.
        View placeholder = View.inflate(getContainerActivity(), R.layout.vwfamilyviewplaceholder,
                container);

        createFamilyContainer = placeholder.findViewById(R.id.familyviewplaceholder_create_family_container);
        // Registered on each view creation; the matching removal is in onDestroy.
        MessageBus.getInstance().addHandler(FamilyModelChangeBusMessage.class, this);
    }

    //endregion View creation

    private boolean isVisibleToUser() {
        // Requires attached, not hidden, an existing view and that view being VISIBLE.
        return isAdded() && !isHidden() && getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    private void launchPickerOrWarn(int pluginId) {
        // Connectivity here means the platform's cloud feature is enabled, not a live network
        // check.
        if (isConnected()) {
            openSourcePicker(pluginId);
        } else {
            showNoConnectionError();
        }
    }

    private boolean isFamilyUser() {
        return FamilyHelper.getInstance().isFamilyLocked();
    }

    private boolean hasFamilySources() {
        // Having family sources means the presenter reports at least one page.
        return sourcePresenter.getPageCount() > 0;
    }

    private ViewGroup getEmptyViewPager() {
        return contentView.findViewById(R.id.family_empty_view_pager);
    }

    private Vector<Integer> getPinnableSourceIds() {
        Vector<Integer> pinnableSourcesIds = new Vector<>();
        Enumeration<? extends SyncSource> sources = controller.getTaskQueue().getSources();
        while (sources.hasMoreElements()) {
            SyncSource source = sources.nextElement();
            // Only visible sources become pinnable.
            if (source.isVisible()) {
                pinnableSourcesIds.addElement(source.getId());
            }
        }
        return pinnableSourcesIds;
    }

    private static int getMenuIdForSource(SyncSource source) {
        // Id 256 maps to the files picker entry; any other id maps to the gallery entry.
        return source.getId() == 256 ? R.id.menuid_pick_source_files : R.id.menuid_pick_source_gallery;
    }

    /**
     * A blank token does nothing. With the introduction enabled, the stored token is removed
     * before the intro shows, and the invite is accepted afterwards. Otherwise the invite is
     * accepted and this method leaves the stored token in place.
     */
    private void processPendingInvite() {
        String token = FamilyHelper.getInstance().getPendingInviteToken();
        if (StringUtil.isNotBlank(token)) {
            IntroduceYourselfUtil introduceYourselfUtil = IntroduceYourselfUtil.create();
            if (introduceYourselfUtil.isEnabled()) {
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                // The token was captured in a local variable, so the lambda still has it after the
                // stored property is removed.
                Runnable postRunnable = () -> acceptFamilyInvite(token);
                introduceYourselfUtil.showIntroduction((BaseScreen) getActivity(),
                        133, postRunnable, IntroduceYourselfUtil.createJoinFamilyParams());
            } else {
                acceptFamilyInvite(token);
            }
        }
    }

    private void showContentState() {
        showTabs();
        viewPager.setVisibility(View.VISIBLE);
        // showEmptyState does the exact opposite of these three steps.
        getEmptyViewPager().setVisibility(View.GONE);
    }

    private void hidePlaceholderShowContent() {
        // The container only exists after initPlaceholder has run in onCreateView, hence the null
        // check.
        if (createFamilyContainer != null) {
            createFamilyContainer.setVisibility(View.GONE);
        }
        showContentState();
    }

    private boolean isEmptyViewVisible() {
        // metadataChanged uses this visibility as the record of which state is currently shown.
        return getEmptyViewPager().getVisibility() == View.VISIBLE;
    }

    private boolean isConnected() {
        return PlatformLocator.getFeatures().isCloudEnabled();
    }

    private void acceptFamilyInvite(String token) {
        // A new joiner controller is built on each call from the current view and activity.
        FamilyInviteJoinerController controller = FamilyInviteJoinerController.create(getView(), (BaseScreen) getActivity());
        controller.executeAction(token);
    }

    private static String describeMenuItem(MenuItem item) {
        return " Selected menu item " + item.getTitle();
    }

    private void showNoConnectionToast() {
        Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
    }

    private static void refreshFamily() {
        FamilyHelper.getInstance().refreshFamily();
    }

    private void openSourcePicker(int pluginId) {
        Intent tempIntent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        tempIntent.putExtra("AndroidPickItemsFromSource_refreshableId", pluginId);
        // Request code 2 is what onActivityResult checks; it reads the plugin id back from the
        // result intent under the same extra key.
        startActivityForResult(tempIntent, 2);
    }

    private void showInvitesSentToast() {
        String message = Controller.getInstance().getStorage().getString("family_invites_sent_successful");
        Controller.getInstance().getConnectionProvider().showMessage(message);
    }

    /**
     * Sends one event per distinct media type description, not per item: three photos and one
     * video give two events. Items whose plugin or description is null add nothing.
     */
    private void trackFamilyPosts(SyncSource source, List<Long> itemIds) {
        List<String> uniqueMediaTypes = new ArrayList<>();
        for (Long itemId : itemIds) {
            Record record = MediaMetadataUtils.findItemByKey(itemId, source.getTable());
            MediaTypePlugin plugin = MediaTypePluginManager.getPlugin(record.getStringField(record.getColumnIndex("media_type")));
            if (plugin != null && plugin.getDescription() != null && !uniqueMediaTypes.contains(plugin.getDescription())) {
                uniqueMediaTypes.add(plugin.getDescription());
            }
        }
        for (String mediaType : uniqueMediaTypes) {
            AnalyticsParams params = new AnalyticsParams();
            params.putExtraValue(ExtraKey.ACTION, ExtraValue.FAMILY_POST);
            params.putString(ExtraKey.ITEM, mediaType);
            AnalyticsManager.monitor.trackEventWithExtras(Event.FAMILYHUB, params);
        }
    }

    private void hideFamilyMenuItems(Menu menu) {
        MenuItem multiSelectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);
        // Either item may be absent from the menu, so each is checked before hiding;
        // showFamilyMenuItems does the same to show them.
        if (pinToFamilyMenu != null) {
            pinToFamilyMenu.setVisible(false);
        }
        if (multiSelectMenuItem != null) {
            multiSelectMenuItem.setVisible(false);
        }
    }

    private void prepareFamilyMenu(Menu menu) {
        // Shows the family items, then rebuilds the pin-to-family submenu from the visible
        // sources.
        showFamilyMenuItems(menu);
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);
        if (pinToFamilyMenu != null) {
            setupPinToFamilyMenu(pinToFamilyMenu);
        }
    }

    private void showFamilyMenuItems(Menu menu) {
        MenuItem multiSelectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);
        if (pinToFamilyMenu != null) {
            pinToFamilyMenu.setVisible(true);
        }
        if (multiSelectMenuItem != null) {
            multiSelectMenuItem.setVisible(true);
        }
    }

    private void showEmptyState() {
        hideTabs();
        viewPager.setVisibility(View.GONE);
        getEmptyViewPager().setVisibility(View.VISIBLE);
    }

    private void showPlaceholderState() {
        if (createFamilyContainer != null) {
            createFamilyContainer.setVisibility(View.VISIBLE);
        }
        showEmptyState();
    }

    private void showNoConnectionError() {
        runOnUIThread(this::showNoConnectionToast);
    }

    private void loadFamilyDataAsync() {
        // A static method reference captures no fragment instance, so the thread holds no
        // reference to this view.
        new Thread(FamilySourcePagerView::refreshFamily).start();
    }

    //region Class methods

    @Override
    protected ScreenPagerAdapter createPresenter(SyncSource source, Controller controller) {
        // onOptionsItemSelected casts the presenter to MediaPagerAdapter, which depends on the
        // type created here.
        return new MediaPagerAdapter(source, controller, this);
    }

    private void refreshAndShowTips() {
        refreshFamilyView();
        // Reselects the presenter's selected tab after the refresh; tips are shown only for a
        // locked family.
        setCurrentTab(sourcePresenter.getSelectedPosition());
        if (FamilyHelper.getInstance().isFamilyLocked()) {
            JITTipsController controller = new JITTipsController();
            controller.showTips(getContainerActivity(), JITTipsController.TipTag.FAMILY_FRAGMENT,
                    JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY);
        }
    }

    protected void refreshFamilyView() {
        // Three outcomes: sources exist, so content is shown; no sources but a family user, so the
        // placeholder is hidden and content shown; otherwise the create view with its placeholder.
        // Each tracks its screen view first.
        if (hasFamilySources()) {
            AnalyticsManager.monitor.trackView(Event.FAMILY_SCREEN);
            showContentState();
        } else {
            if (isFamilyUser()) {
                AnalyticsManager.monitor.trackView(Event.FAMILY_SCREEN);
                hidePlaceholderShowContent();
            } else {
                AnalyticsManager.monitor.trackView(Event.FAMILY_CREATE_VIEW);
                showPlaceholderState();
            }
        }

        // Runs on every refresh, so a pending invite token is picked up whenever the view
        // refreshes.
        processPendingInvite();

        Activity containerActivity = getActivity();
        if (containerActivity != null) {
            // Makes onPrepareOptionsMenu run again so the menu follows the new state; skipped
            // while detached.
            containerActivity.invalidateOptionsMenu();
        }

        sourcePresenter.refreshGrids();
    }


    //endregion Class methods

    //region MetadataChangeListener

    @Override
    public void metadataChanged() {
        // Refreshes only when the shown state disagrees with the data. Example: pages go from 0 to
        // 1 while the empty view is visible, so true equals true and a refresh is posted; with
        // sources and content already shown it is true against false, so nothing happens.
        if (hasFamilySources() == isEmptyViewVisible()) {
            // post queues the refresh on the view's UI thread.
            getView().post(this::refreshFamilyView);
        }
    }

    //endregion MetadataChangeListener

    //region Android activity lifecycle methods

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful result for request code 2 is handled; 2048 is the fallback plugin
            // id when the intent carries none.
            if (requestCode == 2) {
                Bundle extras = data.getExtras();
                long[] ids = extras.getLongArray("AndroidPickItemsFromSource_itemIds");
                int pluginId = data.getIntExtra("AndroidPickItemsFromSource_refreshableId", 2048);
                SyncSource source = controller.getTaskQueue().getSource(pluginId);
                Vector<Long> itemIds = UiUtils.toLongVector(ids);
                FamilyHubActionHandler actionHandler = new FamilyHubActionHandler(controller);
                actionHandler.shareItems(itemIds, source, (BaseScreen) getContainerActivity());
                // Tracking runs after sharing, once per distinct media type of the picked items.
                trackFamilyPosts(source, itemIds);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_family, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        initPlaceholder(contentView);

        // Refreshes right after the view exists if a refresh was flagged earlier, then clears the
        // flag.
        if (pendingRefresh) {
            refreshFamilyView();
            pendingRefresh = false;
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MessageBus.getInstance().removeHandler(FamilyModelChangeBusMessage.class, this);
        // The invites handler is also removed in onPause; removing it again here covers both
        // paths.
        MessageBus.getInstance().removeHandler(FamilyInvitesMessage.class, this);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // A fragment that becomes shown again refreshes, which covers model changes
            // receiveMessage skipped while hidden.
            refreshFamilyView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debugWith("FamilySourcePagerView", () -> describeMenuItem(item));
        switch (item.getItemId()) {
            case R.id.menuid_pin_to_family: {
                if (hasFamilySources()) {
                    // Without family sources the action does nothing but is still consumed. The
                    // value getPageSize returns for the current page is passed on as the plugin
                    // id.
                    launchPickerOrWarn(((MediaPagerAdapter) sourcePresenter).getPageSize(viewPager.getCurrentItem()));
                }
                return true;
            }
            case R.id.menuid_pick_source_gallery: {
                launchPickerOrWarn(2048);
                return true;
            }
            case R.id.menuid_pick_source_files: {
                launchPickerOrWarn(256);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        FamilyInviteJoinerController controller = FamilyInviteJoinerController.create(getView(), (BaseScreen) getActivity());
        // Disables the joiner controller built for the current view and activity.
        controller.setEnabled(false);
        // Mirrors the registrations in onResume, so these two messages are handled only while
        // resumed.
        MessageBus.getInstance().removeHandler(FamilyInvitesMessage.class, this);
        MessageBus.getInstance().removeHandler(FamilyLeaveOrDeleteMessage.class, this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Family user with sources: items shown. Family user without sources: items shown and the
        // pin submenu rebuilt. Anyone else: items hidden.
        if (isFamilyUser()) {
            if (hasFamilySources()) {
                showFamilyMenuItems(menu);
            } else {
                prepareFamilyMenu(menu);
            }
        } else {
            hideFamilyMenuItems(menu);
        }
        MenuItem chromeCastMenuItem = menu.findItem(R.id.media_route_menu_item_chromecast);
        if (chromeCastMenuItem != null) {
            chromeCastMenuItem.setVisible(false);
        }

        if (menu.findItem(R.id.menuid_viewconnection) != null) {
            // The connection item is removed outright, while the cast item is only hidden.
            menu.removeItem(R.id.menuid_viewconnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MessageBus.getInstance().addHandler(FamilyInvitesMessage.class, this);
        MessageBus.getInstance().addHandler(FamilyLeaveOrDeleteMessage.class, this);
        if (FamilyHelper.getInstance().isFamilyLocked()) {
            JITTipsController controller = new JITTipsController();
            controller.showTips(getContainerActivity(), JITTipsController.TipTag.FAMILY_FRAGMENT, JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY);
        }

        // The refresh only runs when the fragment is actually visible.
        if (isVisibleToUser()) {
            refreshFamilyView();
        }
    }

    //endregion Android activity lifecycle

    //region MessageHandler

    @Override
    public void receiveMessage(BusMessage msg) {
        if (msg instanceof FamilyModelChangeBusMessage) {
            if (Logger.isLoggable(Logger.DEBUG)) {
                Logger.debug("FamilySourcePagerView", "FamilyModelChange message received from AndroidFamilyView. Updating view.");
            }

            // Model changes are ignored while hidden; onHiddenChanged refreshes once the fragment
            // is shown.
            if (isHidden()) {
                return;
            }

            FamilyModelChangeBusMessage message = (FamilyModelChangeBusMessage) msg;
            // Equal entry counts, say 3 and 3, give a plain refresh; a changed count, say 3 to 4,
            // also reselects the tab and may show tips.
            if (message.getNewModel().getAllEntries().size() == message.getOldModel().getAllEntries().size()) {
                runOnUIThread(this::refreshFamilyView);
            } else {
                runOnUIThread(this::refreshAndShowTips);
            }

        } else if (msg instanceof FamilyInvitesMessage) {
            // Only a result of 0 shows the toast; other results are ignored.
            if (((FamilyInvitesMessage) msg).getResult() == 0) {
                runOnUIThread(this::showInvitesSentToast);
            }
        } else if (msg instanceof FamilyLeaveOrDeleteMessage) {
            runOnUIThread(this::refreshFamilyView);
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Returns false; the handlers still route UI work through runOnUIThread.
        return false;
    }

    //endregion MessageHandler

    //region UI

    public void runOnUIThread(Runnable runnable) {
        // Without a container activity the runnable is dropped without running.
        if (getContainerActivity() != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    public void setupPinToFamilyMenu(MenuItem menu) {
        Menu subMenu = menu.getSubMenu();
        // The submenu is cleared and rebuilt on each call, so it never keeps stale or duplicate
        // entries.
        subMenu.clear();
        // This local controller hides the field of the same name for the rest of the method.
        Controller controller = Controller.getInstance();
        Vector<Integer> _pinnableSourceIds = getPinnableSourceIds();
        for (int i = 0; i < _pinnableSourceIds.size(); ++i) {
            int pluginId = _pinnableSourceIds.elementAt(i);
            SyncSource source = controller.getTaskQueue().getSource(pluginId);
            // Group id is the source id, item id comes from getMenuIdForSource, and the title is
            // the source URI; choosing an entry reaches the gallery or files case in
            // onOptionsItemSelected.
            subMenu.add(source.getId(), getMenuIdForSource(source), 0, source.getUri());
        }
    }

    //endregion UI
}
