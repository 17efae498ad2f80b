/*
 * Shows the editable personal-info screen with a save action in the toolbar. onCreateView inflates
 * the layout, builds an EditPersonalInfoController from a profile helper and the current profile
 * info, and embeds an email validation child fragment when the controller reports the email as
 * locked. onCreate must enable the options menu so the save item is added. Choosing that item
 * hides the soft keyboard and asks the controller to save, handing it the analytics tracking as a
 * callback.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.ui.emailvalidation.EmailValidationFragment;

import analytics.AnalyticsManager;
import app.factory.ServiceProvider;

public class CompletePersonalInfoFragment extends BasicPersonalInfoFragment {

    private void addEmailValidationFragment(View parent) {
        EmailValidationFragment emailValidationFragment = new EmailValidationFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The root view's own id is the container, so the validation fragment is placed inside the
        // freshly inflated layout.
        fragmentTransaction.replace(parent.getId(), emailValidationFragment);
        fragmentTransaction.commit();
    }

    private static void trackEditAccountInfo() {
        AnalyticsManager.monitor.trackEvent(Event.EDIT_ACCOUNT_INFO);
    }

    public boolean hasUnsavedChanges() {
        return getController().hasChanges();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraeditpersonalinfo_withemailvalidation, container, false);

        // The helper is built from the application context, not the view's activity context.
        ProfileHelper profileHelper = ServiceProvider.createProfileHelper(view.getContext().getApplicationContext());
        controller = new EditPersonalInfoController(this, profileHelper, Controller.getInstance().getProfileInfo());

        // Validation UI is embedded only for a locked email; otherwise the layout is returned as
        // inflated.
        if (controller.isEmailLocked()) {
            addEmailValidationFragment(view);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The confirm action that onOptionsItemSelected saves on.
        menu.add(Menu.NONE, R.id.menuid_edit_profile_confirm, Menu.NONE, R.string.common_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menuid_edit_profile_confirm) {

            // hide keyboard if focused view
            View focusView = getActivity().getCurrentFocus();
            // Without a focused view there is no window token to close the keyboard from, so this
            // step is skipped.
            if (focusView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }

            // The tracking method is passed as a callback, so when or whether the event is sent is
            // decided inside save.
            getController().save(CompletePersonalInfoFragment::trackEditAccountInfo);

            // Returning true consumes the click; any other item falls through with false so other
            // handlers can take it.
            return true;
        }

        return false;
    }
}
