/*
 * Fetches a family invite link in the background and shares it through a chooser. A progress
 * dialog opens before execution and is closed on failure and again after completion. An empty or
 * missing link shows an error toast. Otherwise the link goes into a text/plain share intent and an
 * analytics event is tracked. UI steps are skipped when the weakly held Activity has been
 * collected.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;

import app.display.BaseScreen;

import java.lang.ref.WeakReference;

public class FamilyInviteLinkTask extends SapiAsyncTask<Void> {
    private BaseScreen screen;
    private WeakReference<Activity> activityRef;
    private String inviteLink;
    /**
     * Stays -1 until the progress dialog is shown; dismissal is skipped while it is -1.
     */
    private int progressId = -1;

    public FamilyInviteLinkTask(BaseScreen screen) {
        super(screen.getUiScreen());
        activityRef = new WeakReference<>(screen.getUiScreen());
        this.screen = screen;
    }

    @Override
    protected String getActionName() {
        return "getinvitelink";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The returned id is kept so the same dialog can be dismissed later.
        progressId = Controller.getInstance().getConnectionProvider().showInfoDialog(screen,
                Controller.getInstance().getStorage().getString("share_get_link_preparing_link"));
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        dismissPendingProgress();
        // A failed fetch leaves inviteLink null, which lands here and shows the generic toast.
        if (inviteLink == null || inviteLink.isEmpty()) {
            Activity activity = activityRef.get();
            if (activity != null) {
                Toast.makeText(activity, Controller.getInstance().getStorage().getString("family_invite_via_third_party_app_generic_error"), Toast.LENGTH_SHORT).show();
            }
        } else {
            shareInviteLink();
        }
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        try {
            inviteLink = FamilyHelper.getInstance().fetchInviteLink();
        } catch (SapiException sapiException) {
            // This runs on the background thread, so the dismissal is posted to the UI thread.
            dismissPendingProgress();
            setSapiError(sapiException);
        } catch (Exception e) {
            dismissPendingProgress();
            setGenericError();
        }
        return null;
    }

    private void hideProgress() {
        Controller.getInstance().getConnectionProvider().dismissProgressDialog(screen, progressId);
    }

    private void dismissPendingProgress() {
        if (progressId != -1 && screen != null) {
            screen.getUiScreen().runOnUiThread(this::hideProgress);
        }
    }

    private void shareInviteLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Activity activity = activityRef.get();
        if (activity != null) {
            // The ${LINK} placeholder in the localized text is replaced by the fetched link.
            String textToShare = activity.getString(R.string.family_invite_via_third_party_app_text_and_link).replace("${LINK}", inviteLink);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            // Request code handed to startActivityForResult for the chooser.
            int shareInvitationAction = 136;
            activity.startActivityForResult(createChooserIntent(sendIntent), shareInvitationAction);

            // Tracked once the chooser is launched, whether or not the user then picks an app.
            trackInviteEvent();
        }
    }

    private Intent createChooserIntent(Intent sendIntent) {
        return Intent.createChooser(sendIntent, Controller.getInstance().getStorage().getString("family_invite_via_third_party_app_chooser_title"));
    }

    private void trackInviteEvent() {
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.ACTION, ExtraValue.FAMILY_INVITE);

        AnalyticsManager.monitor.track(Event.FAMILYHUB, params);
    }
}
