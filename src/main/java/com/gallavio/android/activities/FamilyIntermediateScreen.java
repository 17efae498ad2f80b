/*
 * Intermediate family screen whose share button starts an invite after a connectivity check. A
 * locked family goes straight to the invite link task. Otherwise a please-wait dialog is shown, an
 * invite refresh task runs and a family-create analytics event is logged. If that task fails, the
 * invite setting is turned off and the link task runs instead. pendingRequestCode tracks the open
 * progress dialog, with -1 meaning none, so showing and hiding can be called repeatedly. A result
 * for request code 136 ends this screen with RESULT_OK.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.controller.ActionCallback;
import com.gallavio.android.controller.FamilyInviteLinkTask;
import com.gallavio.android.controller.RefreshFamilyTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;

public class FamilyIntermediateScreen extends ScreenBasicFragmentActivity {

    /**
     * -1 when no dialog is open, otherwise the id returned by showInfoDialog, which is needed to
     * dismiss that dialog.
     */
    private int pendingRequestCode;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.FAMILY_INVITATION_INTERMEDIATE_SCREEN;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 136 is handled; any other result leaves the screen open with its result
        // unchanged.
        if (requestCode == 136) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_family_intermediate_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.family_intermediate_activity_title));
        }

        // Set on every creation, so no dialog id carries over into a new instance.
        pendingRequestCode = -1;

        View shareFamilyBtn = findViewById(R.id.family_intermediate_share_button);
        shareFamilyBtn.setOnClickListener(this::onShareClicked);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void onShareClicked(View view) {
        String noConn = Controller.getInstance().getStorage().getString("no_connection_toast");
        if (Controller.getInstance().getConnectionProvider().isScreenVisible(this, noConn)) {
            startInviteFlow();
        }
    }

    private void startInviteFlow() {
        FamilyHelper helper = FamilyHelper.getInstance();
        if (helper.isFamilyLocked()) {
            createFamily();
        } else {
            beginInvite();
        }
    }

    private void hideProgress() {
        // Example: after onSuccess hides the dialog and resets the id to -1, a later hideProgress
        // call finds -1 and does nothing.
        if (pendingRequestCode != -1) {
            Controller.getInstance().getConnectionProvider().dismissProgressDialog(this, pendingRequestCode);
            pendingRequestCode = -1;
        }
    }

    private void showProgress() {
        // While a dialog is open, a second call keeps the existing id instead of opening another
        // dialog.
        if (pendingRequestCode == -1) {
            String msg = Controller.getInstance().getStorage().getString("message_please_wait");
            pendingRequestCode = Controller.getInstance().getConnectionProvider().showInfoDialog(this, msg);
        }
    }

    private void beginInvite() {
        // The dialog opens before the task starts; both callbacks close it.
        showProgress();

        runInviteTask();

        // Log the event
        logFamilyCreateEvent();
    }

    private void runInviteTask() {
        ActionCallback inviteCallback = new ActionCallback() {

            @Override
            public void onSuccess(String url) {
                hideProgress();
            }

            @Override
            public void onFailure() {
                hideProgress();

                // On failure, turn the setting off and fall back to the invite link task.
                Controller.getInstance().getConfiguration().setFamilyInviteEnabled(false);
                Controller.getInstance().getConfiguration().notifyChanged();
                // Falls back to the same link task that a locked family uses directly.
                runCreateTask();
            }
        };
        new FamilyInviteTask(this, inviteCallback).execute();
    }

    private void createFamily() {
        runCreateTask();
    }

    private void runCreateTask() {
        // The link task gets only this activity as context and no callback, so this screen is not
        // told how it ends.
        new FamilyInviteLinkTask(this).execute();
    }

    private void logFamilyCreateEvent() {
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.ACTION, ExtraValue.FAMILY_CREATE);
        AnalyticsManager.monitor.trackEventWithExtras(Event.FAMILYHUB, params);
    }

    /**
     * Reuses RefreshFamilyTask and changes only the action name. Being static, it holds no hidden
     * reference to the outer activity beyond the context it is given.
     */
    protected static class FamilyInviteTask extends RefreshFamilyTask {

        public FamilyInviteTask(Context ctx, ActionCallback callback) {
            super(ctx, callback);
        }

        @Override
        protected String getActionName() {
            // Action name this task reports to its base class.
            return "invitefamily";
        }
    }
}
