/*
 * Shows the create family screen: an invite button and a checkbox bound to the side menu alert
 * setting in the shared configuration. Toggling the box writes the setting and notifies listeners
 * at once. The invite button first runs the connection provider's check, passing it the
 * no-connection text. Only when the check passes does it run the introduce-yourself step, whose
 * callback opens the family invitation intermediate screen for a result.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.IntroduceYourselfUtil;

import app.display.BaseScreen;

public class FamilyCreateFragment extends BasicFragment {
    /**
     * Fetched in onCreateView, so the checkbox logic relies on the view having been created first.
     */
    private Configuration configuration;
    private CheckBox alertCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frafamilycreate, container, false);

        configuration = Controller.getInstance().getConfiguration();

        Button inviteButton = (Button) view.findViewById(R.id.frafamilycreate_button);
        inviteButton.setOnClickListener(this::onInviteClicked);

        alertCheckBox = (CheckBox) view.findViewById(R.id.frafamilycreate_sidemenu_alert_checkbox);
        initAlertCheckBox();


        return view;
    }

    private void initAlertCheckBox() {
        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back.
        alertCheckBox.setChecked(configuration.isCreateFamilySideMenuAlert());
        alertCheckBox.setOnCheckedChangeListener(this::onAlertToggled);
    }

    private void onAlertToggled(CompoundButton buttonView, boolean isChecked) {
        configuration.setCreateFamilySideMenuAlert(isChecked);
        // Each toggle is announced right away, so observers see the new value without waiting for
        // another change.
        configuration.notifyChanged();
    }

    private void onInviteClicked(View view) {
        startInvite();
    }

    private void startInvite() {
        String noConn = Controller.getInstance().getStorage().getString("no_connection_toast");
        // Invitation continues only when the check returns true.
        if (Controller.getInstance().getConnectionProvider().isScreenVisible((BaseScreen) getContainerUiScreen(), noConn)) {
            // openInvitationScreen is passed as the continuation, so the invitation screen opens
            // only if the introduction step calls it back.
            IntroduceYourselfUtil.create().runIntroduction((BaseScreen) getContainerUiScreen(),
                    131, this::openInvitationScreen);
        }
    }

    private void openInvitationScreen() {
        // Started for a result under request code 137, with this fragment's container screen as
        // the caller.
        Controller.getInstance().getConnectionProvider().startScreenWithResult(
                Controller.ScreenID.FAMILY_INVITATION_INTERMEDIATE_SCREEN, null,
                137, (BaseScreen) getContainerUiScreen());
    }
}
