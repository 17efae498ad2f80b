/*
 * Face search variant of the deactivatable label screen. It fills in the menu, dialog and toast
 * texts from string resources, uses a fixed log tag, and binds the disable flow to the face
 * feature service from ServiceProvider. On top of the parent's disable entry it adds an order-by
 * menu.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import app.factory.ServiceProvider;
import app.feature.UserFeatureManager;

/**
 * This class is used to show the face search screen.
 */
public class FaceLabelsFragment extends DeactivatableSearchLabelFragment {

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The parent inflates the disable entry first, so the order-by items are added to the same
        // menu after it.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_labels_order_by, menu);
    }

    @Override
    protected String getLogTag() {
        return "FaceLabelsFragment";
    }

    @Override
    protected String getMenuTitle() {
        // These texts are read from resources when needed, so the fragment must be attached then;
        // Fragment.getResources throws otherwise.
        return getResources().getString(R.string.menu_disable_face_recognition);
    }

    @Override
    protected String getProgressToastText() {
        return getResources().getString(R.string.toast_disable_face_recognition_in_progress);
    }

    @Override
    protected String getErrorToastText() {
        return getResources().getString(R.string.toast_disable_face_recognition_error);
    }

    @Override
    protected String getCancelButtonText() {
        return getResources().getString(R.string.dialog_disable_face_recognition_cancel_button);
    }

    @Override
    protected String getConfirmButtonText() {
        return getResources().getString(R.string.dialog_disable_face_recognition_disable_button);
    }

    @Override
    protected String getDialogTitle() {
        return getResources().getString(R.string.dialog_disable_face_recognition_title);
    }

    @Override
    protected String getDialogMessage() {
        return getResources().getString(R.string.dialog_disable_face_recognition_message);
    }

    @Override
    protected UserFeatureManager getFeatureService() {
        // The parent uses this service both for the menu visibility stream and for the disable
        // call.
        return ServiceProvider.getFaceFeatureCompat();
    }
}
