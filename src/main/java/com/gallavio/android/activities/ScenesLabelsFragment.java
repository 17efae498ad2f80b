/*
 * Supplies the scenes feature service and the dialog, toast and menu strings for the inherited
 * disable-tagging flow, and resets the tagging job runner once a disable succeeds.
 */
package com.gallavio.android.activities;

import com.ethiotelecom.androidsync.R;
import com.gallavio.util.RxUtils;

import app.factory.ServiceProvider;
import app.feature.UserFeatureManager;

/**
 * A labels fragment for scenes whose tagging feature can be disabled.
 */
public class ScenesLabelsFragment extends DeactivatableSearchLabelFragment {

    @Override
    protected UserFeatureManager getFeatureService() {
        return ServiceProvider.getScenesFeatureCompat();
    }

    @Override
    protected void onDisableSuccess() {
        // The parent's success handling runs first; the reset then runs on its own subscription,
        // which is not kept, and its errors are only logged.
        super.onDisableSuccess();
        resetTagging();
    }

    /**
     * These string getters read resources and so need the fragment to be attached.
     */
    @Override
    protected String getCancelButtonText() {
        return getResources().getString(R.string.dialog_disable_tagging_cancel_button);
    }

    @Override
    protected String getConfirmButtonText() {
        return getResources().getString(R.string.dialog_disable_tagging_disable_button);
    }

    @Override
    protected String getDialogMessage() {
        return getResources().getString(R.string.dialog_disable_tagging_message);
    }

    @Override
    protected String getDialogTitle() {
        return getResources().getString(R.string.dialog_disable_tagging_title);
    }

    @Override
    protected String getErrorToastText() {
        return getResources().getString(R.string.toast_disable_tagging_error);
    }

    @Override
    protected String getProgressToastText() {
        return getResources().getString(R.string.toast_disable_tagging_in_progress);
    }

    @Override
    protected String getMenuTitle() {
        return getResources().getString(R.string.menu_disable_tagging);
    }

    @Override
    protected String getLogTag() {
        return "ScenesLabelsFragment";
    }

    private void resetTagging() {
        // The runner gets the application context rather than the activity; requireContext still
        // throws if the fragment is detached.
        ServiceProvider.createTaggingJobRunner(requireContext().getApplicationContext())
                .reset()
                .subscribe(RxUtils.emptyAction, RxUtils.logError);
    }
}
