/*
 * Shows the members of one label in a list and offers leave or remove-share actions from the
 * options menu. A LabelMembersViewController presenter is created in onCreateView from the label
 * id in the arguments. The presenter fills the list by calling back setAdapter. On every resume,
 * and on every ProfileUpdatedMessage received while attached, the title is reset and the presenter
 * reloads members asynchronously. Owners and non-owners get different menu resources, and both
 * actions end by showing the container screen again.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.LabelMembersViewController;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.bus.BusMessage;

import app.bus.Bus;
import app.bus.MessageHandler;
import app.display.BaseScreen;
import app.ui.FamilyMemberAdapter;

public class LabelMembersFragment extends BasicFragment implements LabelMembersViewController.LabelMembersView, MessageHandler {


    private ListView membersList;
    private LabelMembersViewController presenter;


    @Override
    public BaseScreen getScreen() {
        // The cast result is the screen that removeSelf and leaveWithResult hand to showScreen.
        return (BaseScreen) getContainerUiScreen();
    }

    private void updateView() {
        // The title comes from the storage string table by key, not from Android resources.
        getActivity().setTitle(Controller.getInstance().getStorage().getString("label_menu_view_members"));
        refreshMembers();
    }

    @Override
    public void setAdapter(FamilyMemberAdapter familyMemberAdapter) {
        membersList.setAdapter(familyMemberAdapter);
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void initPresenter() {
        // onResume and onCreateOptionsMenu use presenter without a null check, so it must be built
        // here in onCreateView, after membersList exists for setAdapter.
        presenter = LabelMembersViewController.create(this, getLabelId(), getContext());
    }

    private Long getLabelId() {
        // getLong yields 0 when the key is absent, and the value is autoboxed to Long.
        return getArguments().getLong("EXTRA_LABEL_ID");
    }

    private void removeSelf() {
        Controller.getInstance().getConnectionProvider().showScreen(getScreen());
    }

    private void leaveWithResult() {
        // RESULT_OK is set on the hosting activity before navigating, so the activity that started
        // this screen sees a successful result.
        getActivity().setResult(Activity.RESULT_OK);
        Controller.getInstance().getConnectionProvider().showScreen(getScreen());
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Paired with the unregister in onDetach, so receiveMessage only fires while the fragment
        // is attached.
        Bus.register(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Ownership picks the whole menu resource; only the non-owner menu gets its leave title
        // rewritten.
        if (presenter.isCurrentUserOwner()) {
            inflater.inflate(R.menu.menu_manage_label_owner, menu);
        } else {
            inflater.inflate(R.menu.menu_manage_label_guest, menu);
            MenuItem item = menu.findItem(R.id.menu_label_leave);
            if (item != null) {
                // The label type is used as a key suffix, so the leave wording differs per label
                // type.
                String labelType = presenter.getLabelType2();
                String newTitle = Controller.getInstance().getStorage()
                        .getStringForSuffix("label_view_menu_leave_joined", labelType);
                item.setTitle(newTitle);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fralabelmembers, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        membersList = (ListView) v.findViewById(R.id.members_list);
        initPresenter();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Bus.unregister(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_label_leave:
                // The presenter receives the callback; when run, it sets RESULT_OK and returns to
                // the container screen.
                presenter.leaveLabel((Runnable) () -> leaveWithResult());
                return true;
            case R.id.menu_label_remove_share:
                presenter.unshareLabel((Runnable) () -> removeSelf());
                return true;
        }
        // Unknown items return false so other handlers can process them.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    private void refreshMembers() {
        presenter.loadMembersAsync();
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // updateView touches views, so it is posted to the UI thread; the message content is
        // ignored and any profile update triggers a full reload.
        getActivity().runOnUiThread(() -> updateView());
    }
}
