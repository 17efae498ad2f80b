/*
 * Modal alert shown when frame bitmaps cannot be loaded; its single OK button finishes the host
 * activity.
 */
package com.altarel.IMP.animation.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.resources.ResourceIds2;

public class BitmapLoadingFailedDialog extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(ResourceIds2.EDITOR_ANIMATION_BITMAP_LOADING_FAILED_DIALOG_MESSAGE)
                .setTitle(ResourceIds2.EDITOR_ANIMATION_BITMAP_LOADING_FAILED_DIALOG_TITTLE)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the activity leaves the editor as a whole, not only this dialog.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
