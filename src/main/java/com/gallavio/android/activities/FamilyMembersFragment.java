/*
 * Shows the current family's members together with an owner or non-owner menu for deleting or
 * leaving the family. Between onAttach and onDetach the fragment handles three MessageBus message
 * types, re-rendering on the UI thread when family data changes and offering a retry snackbar when
 * an invite batch reports failure. updateMenuHandler picks the active MenuHandler by ownership,
 * and refreshAllViews invalidates the options menu so the matching menu is inflated again. Delete
 * and exit each pass a connectivity check, a confirmation dialog and a progress dialog tracked by
 * pendingProgressId before a background task runs, whose callback dismisses that dialog.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.controller.ActionCallback;
import com.gallavio.android.controller.DeleteFamilyTask;
import com.gallavio.android.controller.ExitFamilyTask;
import com.gallavio.android.controller.FamilyInviteLinkTask;
import com.gallavio.android.controller.InviteFamilyTask;
import com.gallavio.android.controller.UpdateFamilyTask;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;

import java.util.Vector;

import tracking.AnalyticsParams;

import app.localization.MessageResolver;

import app.dialog.PlatformLocator;

import app.bus.MessageBus;

import app.bus.MessageHandler;

import app.family.FamilyState;

import analytics.AnalyticsManager;

/**
 * Its bus handlers use getContainerActivity, so they are registered only while the fragment is
 * attached.
 */
public class FamilyMembersFragment extends BasicFragment implements MessageHandler {

    private ListView membersListView;

    private Controller controller;

    private MessageResolver settingsController;

    private final MenuHandler nonOwnerMenuHandler = new NonOwnerMenuHandler();

    private final MenuHandler ownerMenuHandler = new OwnerMenuHandler();

    /**
     * Starts as the non-owner handler until updateMenuHandler runs in onCreateView.
     */
    private MenuHandler menuHandler = nonOwnerMenuHandler;

    /**
     * Integer.MIN_VALUE means no progress dialog is open; showProgress stores the id returned by
     * the connection provider.
     */
    private int pendingProgressId = Integer.MIN_VALUE;

    /**
     * Strategy for the options menu; onActivated is called after each member-list rebuild and is
     * empty in both implementations.
     */
    private interface MenuHandler {
        void onActivated();

        boolean onItemSelected(MenuItem item);

        void inflateMenu(Menu menu, MenuInflater inflater);
    }

    // Non owner menu handler
    private class NonOwnerMenuHandler implements MenuHandler {

        @Override
        public void onActivated() {
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
            // Returns false for any other item so onOptionsItemSelected can fall back to super.
            int id = item.getItemId();
            if (id == R.id.menu_exit_family) {
                onExitFamilyClicked();
                return true;
            }
            return false;
        }

        @Override
        public void inflateMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_non_owner, menu);
        }
    }

    // Owner menu handler
    private class OwnerMenuHandler implements MenuHandler {

        @Override
        public void onActivated() {
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_delete_family) {
                onDeleteFamilyClicked();
                return true;
            }
            return false;
        }

        @Override
        public void inflateMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_owner, menu);
        }
    }

    public FamilyMembersFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setUserVisibleHint(true);

        // These three registrations are undone one for one in onDetach; a type added on one side
        // must be removed on the other, or messages would reach a detached fragment.
        MessageBus.getInstance().addHandler(FamilyInvitesMessage.class, this);
        MessageBus.getInstance().addHandler(FamilyModelChangeBusMessage.class, this);
        MessageBus.getInstance().addHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates whichever handler is current; refreshAllViews calls invalidateOptionsMenu so an
        // ownership change leads to a fresh inflation.
        menuHandler.inflateMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frafamilymembers, container, false);

        membersListView = (ListView) v.findViewById(R.id.members_list);

        // Menu support is switched on here rather than in onCreate, so it is set again each time
        // the view is recreated.
        setHasOptionsMenu(true);
        controller = Controller.getInstance();
        settingsController =
            controller.getStorage();


        // Picks the handler before the first menu inflation so the menu matches the user's
        // ownership.
        updateMenuHandler();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUserVisibleHint(false);
        MessageBus.getInstance().removeHandler(FamilyInvitesMessage.class, this);
        MessageBus.getInstance().removeHandler(FamilyModelChangeBusMessage.class, this);
        MessageBus.getInstance().removeHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHandler.onItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The pin item may be supplied by another menu contributor; it is hidden whenever it is
        // present.
        MenuItem pinToFamilyItem =
                menu.findItem(R.id.menuid_pin_to_family);
        if (pinToFamilyItem != null) {
            pinToFamilyItem.setVisible(false);
        }

        FamilyHelper fh = FamilyHelper.getInstance();
        // Delete and exit are visible only while the family is locked; each handler's menu holds
        // one of them, and the null checks cover the absent one.
        boolean isLocked = fh.isFamilyLocked();
        MenuItem delFamilyItem = menu.findItem(R.id.menu_delete_family);
        if (delFamilyItem != null) {
            delFamilyItem.setVisible(isLocked);
        }
        MenuItem exitFamilyItem = menu.findItem(R.id.menu_exit_family);
        if (exitFamilyItem != null) {
            exitFamilyItem.setVisible(isLocked);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads ownership and members every time the fragment resumes.
        refreshAllViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // Add a footer view to the list
        View footerView = LayoutInflater.from(membersListView.getContext()).inflate(R.layout.vwlistfooter, membersListView, false);
        // Added here because the ListView exists only once onCreateView has run; each recreated
        // view gets its own footer.
        membersListView.addFooterView(footerView);

    }

    @Override
    public void receiveMessage(BusMessage msg) {
        // Messages of other types are ignored.
        if (msg instanceof FamilyInvitesMessage) {
            handleFamilyInvites((FamilyInvitesMessage) msg);
        } else if (msg instanceof FamilyModelChangeBusMessage) {
            refreshOnUi();
        } else if (msg instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            onProfileUpdated();
        }
    }


    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * The handler is chosen first so that updateMembersList's onActivated call and the invalidated
     * menu both use the current ownership.
     */
    public void refreshAllViews() {
        updateMenuHandler();
        updateMembersList();
        getContainerActivity().invalidateOptionsMenu();
    }

    private void refreshOnUi() {
        final FamilyMembersFragment This = this;
        // Bus messages may arrive off the main thread, so the refresh is posted to the UI thread
        // before any views are touched.
        getContainerActivity().runOnUiThread(() -> {
            This.refreshAllViews();
        });
    }

    private void handleFamilyInvites(final FamilyInvitesMessage message) {
        final FamilyMembersFragment This = this;
        // status 1: invites failed, status 0: nothing happened
        if(message.getResult() == 1) {
            getContainerActivity().runOnUiThread(() -> {
                This.retryInvites(message);
            });
        }
        else if(message.getResult() == 0) {
            getContainerActivity().runOnUiThread(() -> {
                This.onInviteUpdateNone();
            });
        }
    }

    private void onProfileUpdated() {
        // Runs with no addresses and a null callback, so no outcome is reported back to this
        // fragment.
        new UpdateFamilyTask(getContainerActivity(), null).execute(new String[] {});
    }

    private void fetchFamilyData() {
        // The container activity must be a BaseScreen, as in every cast to BaseScreen below.
        FamilyInviteLinkTask familyInviteLinkTask = new FamilyInviteLinkTask((BaseScreen) getContainerActivity());
        familyInviteLinkTask.execute();
    }

    private boolean isConnected(){
        return PlatformLocator.getFeatures().isCloudEnabled();
    }

    private MenuHandler getMenuHandler() {
        return menuHandler;
    }

    private void updateMenuHandler() {
        // Re-evaluated on every refreshAllViews, so a change of ownership swaps the menu.
        menuHandler =
            FamilyHelper.getInstance().isCurrentUserOwner() ? ownerMenuHandler : nonOwnerMenuHandler;
    }

    // Handlers
    private void onDeleteFamilyClicked() {
        if (isConnected()) {
            showDeleteDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void onExitFamilyClicked() {
        if (isConnected()) {
            showExitDialog();
        } else {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteDialog() {
        // Confirming runs startDeleteFamily and cancelling runs an empty method; the trailing 0L
        // is passed through to showTimedDialog unchanged.
        controller.getConnectionProvider().showTimedDialog((BaseScreen) getContainerActivity(),
                settingsController.getString("family_delete_dialog_message"), () -> startDeleteFamily(), () -> doNothingOnDelete(), 0L);
    }

    private static void doNothingOnDelete() {
    }

    private void showDeleteProgress() {
        String m = settingsController.getString("family_delete_progress_message");
        showProgress(m);
    }

    private void showExitDialog() {
        controller.getConnectionProvider().showTimedDialog((BaseScreen) getContainerActivity(),
                settingsController.getString("family_exit_dialog_message"), () -> startExitFamily(), () -> doNothingOnExit(), 0L);
    }

    private static void doNothingOnExit() {

    }

    private void showExitProgress() {
        String m = settingsController.getString("family_exit_progress_message");
        showProgress(m);
    }

    private void showProgress(String message) {
        // A second call before dismissProgress overwrites the stored id, so only the latest dialog
        // can be dismissed from here.
        pendingProgressId = controller.getConnectionProvider().showInfoDialog((BaseScreen) getContainerActivity(),
                message);

    }

    private void dismissProgress() {
        // The sentinel check makes repeated dismissal harmless, and resetting it marks that no
        // dialog is pending.
        if (pendingProgressId != Integer.MIN_VALUE) {
            controller.getConnectionProvider().dismissProgressDialog((BaseScreen) getContainerActivity(),
                    pendingProgressId);
            pendingProgressId = Integer.MIN_VALUE;
        }
    }

    private void showRetry(String actionToken, String[] emails) {
        String retry = Controller.getInstance().getStorage().getString("retry_button");
        ((AndroidDisplayManager) Controller.getInstance().getConnectionProvider()).showSnackbarWithAction(membersListView, actionToken, retry, () -> sendInvites(emails));
    }

    private void sendInvites(String[] emails) {
        InviteFamilyTask task = new InviteFamilyTask(getContainerActivity());
        task.execute(emails);
    }

    private void retryInvites(FamilyInvitesMessage message) {
        // show retry with message
        showRetry(message.getActionToken(),
                message.getInvitees());
    }

    private void onInviteUpdateNone() {
        // Nothing to do..
    }

    /**
     * The event payload is ignored; every adapter event starts the introduction flow.
     */
    private void onMembersUpdate(Object o) throws Throwable {
        showIntroduction();
    }

    private void requestDeleteFamily() {
        ActionCallback callback = createDeleteCallback();
        DeleteFamilyTask task = new DeleteFamilyTask(getContainerActivity(), callback);

        task.execute();
    }

    private ActionCallback createDeleteCallback() {
        // onSuccess dismisses the progress dialog and toasts the action token as text; onFailure
        // dismisses it, toasts the stored "family_delete_success_message" string and posts
        // FamilyLeaveOrDeleteMessage.
        return new ActionCallback() {
            @Override
            public void onSuccess(String actionToken) {
                dismissProgress();
                Toast.makeText(getContainerActivity(), actionToken, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure() {
                dismissProgress();
                Toast.makeText(getContainerActivity(), settingsController.getString("family_delete_success_message"), Toast.LENGTH_SHORT).show();
                postLeaveOrDelete();
            }
        };
    }

    /**
     * Posting on the bus lets other subscribers react to the family having been left or deleted.
     */
    private void postLeaveOrDelete() {
        FamilyLeaveOrDeleteMessage msg = new FamilyLeaveOrDeleteMessage();
        MessageBus.getInstance().post(msg);
    }

    private void startDeleteFamily() {
        // The progress dialog is shown before the task starts so the callback's dismissProgress
        // finds its id; the analytics event is logged as soon as the request is issued, whatever
        // the outcome.
        showDeleteProgress();

        requestDeleteFamily();
        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put(ExtraKey.ACTION, ExtraValue.FAMILY_DELETE);
        AnalyticsManager.monitor.track(Event.FAMILYHUB, analyticsParams);
    }

    private void startExitFamily() {
        showExitProgress();

        requestExitFamily();
        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put(ExtraKey.ACTION, ExtraValue.FAMILY_LEAVE);
        AnalyticsManager.monitor.track(Event.FAMILYHUB, analyticsParams);
    }

    private void requestExitFamily() {
        ActionCallback callback = createExitCallback();
        ExitFamilyTask task = new ExitFamilyTask(getContainerActivity(), callback);

        task.execute();
    }

    private ActionCallback createExitCallback() {
        // Same pattern as the delete callback, but onFailure toasts the stored
        // "family_exit_success_message" string before posting FamilyLeaveOrDeleteMessage.
        return new ActionCallback() {
            @Override
            public void onSuccess(String actionToken) {
                dismissProgress();
                Toast.makeText(getContainerActivity(), actionToken, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure() {
                dismissProgress();
                Toast.makeText(getContainerActivity(), settingsController.getString("family_exit_success_message"), Toast.LENGTH_SHORT).show();
                postLeaveOrDelete();
            }
        };
    }

    private void updateMembersList() {
        FamilyHelper fh = FamilyHelper.getInstance();
        Vector<FamilyState.FamilyListEntry> membersList = fh.getFamily().getAllEntries();

        // add a placeholder entry at the top when the current user is the owner
        if (fh.isCurrentUserOwner()) {
            // For an owner a placeholder entry is inserted at position 0, ahead of all real
            // members.
            membersList.add(0, new FamilyState.FamilyPlaceholder());
        }

        // refreshAllViews can run from a bus message before onCreateView, when membersListView is
        // still null.
        if (membersListView != null) {
            FamilyMembersAdapter familyMembersAdapter = new FamilyMembersAdapter(membersList,
                    fh, (BaseScreen) getContainerActivity());
            membersListView.setAdapter(familyMembersAdapter);
            getMenuHandler().onActivated();

            final FamilyMembersFragment This = this;
            // Each rebuild subscribes to the new adapter's events; errors are routed to
            // RxUtils.logError.
            familyMembersAdapter.getEvents().subscribe(event -> This.onMembersUpdate(event), RxUtils.logError);
        }
    }

    private void showIntroduction(){
        // Without cloud connectivity a toast is shown and the introduction is not started.
        if (!isConnected()) {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        IntroduceYourselfUtil introductionUtil = IntroduceYourselfUtil.create();
        // When the introduction completes, fetchFamilyData starts FamilyInviteLinkTask.
        introductionUtil.runIntroduction((BaseScreen) getContainerUiScreen(),
                131,
                () -> { this.fetchFamilyData();} );
    }
}
