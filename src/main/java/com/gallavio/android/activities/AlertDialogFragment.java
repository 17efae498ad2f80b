/*
 * Wraps either a progress dialog or an alert dialog with custom title and content views in a
 * retained DialogFragment. The nested factory creates instances, writes type, message and
 * cancelable flag into the arguments bundle, and assigns the listeners and view factory straight
 * to fields. onCreateDialog reads the arguments back to build the matching dialog. Because the
 * fragment is retained, the field-held listeners and factory live on with the instance across
 * configuration changes, though they are not in the bundle.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Alert Dialog fragment.
 */
public class AlertDialogFragment extends DialogFragment {

    private Dialog shownDialog;

    /**
     * Used only for type 4 dialogs, where it must be non-null. Progress dialogs leave it null.
     */
    DialogViewFactory dialogFactory;

    /**
     * Also decides cancelability: the factories mark the dialog cancelable only when this is
     * non-null.
     */
    DialogInterface.OnCancelListener cancelListener;

    /**
     * Applied only to progress dialogs, in onCreateDialog.
     */
    DialogInterface.OnDismissListener dismissListener;


    static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    @Override
    public void onCancel(final @NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its listener and factory fields, across configuration changes,
        // since those fields cannot be restored from the arguments.
        setRetainInstance(true);
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = null;
        // Relies on the arguments set by one of the factory methods below.
        final int type = getArguments().getInt("type");
        final String message = getArguments().getString("message");
        final boolean cancelable = getArguments().getBoolean("cancelable");
        final boolean indeterminate = getArguments().getBoolean("indeterminateProgress");

        // 3 is a progress dialog, 4 a dialog with custom views
        switch (type) {
            case 3:
                final ProgressDialog pd = new ProgressDialog(getActivity());
                dialog = pd;
                if (!TextUtils.isEmpty(message)) {
                    pd.setMessage(message);
                }
                pd.setIndeterminate(indeterminate);
                dialog.setCancelable(cancelable);
                dialog.setOnDismissListener(dismissListener);
                dialog.setOnCancelListener(cancelListener);
                // Indeterminate progress shows a spinner; otherwise a horizontal bar is used.
                pd.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
                break;
            case 4:
                // Both views are created anew, with the hosting activity, each time the dialog is
                // built.
                dialog = new AlertDialog.Builder(getActivity())
                        .setCustomTitle(dialogFactory.createTitleView(getActivity()))
                        .setView(dialogFactory.createContentView(getActivity()))
                        .setCancelable(cancelable)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Detaches the dismiss listener before the view goes away, so the dialog closing as its
        // view is torn down, as on rotation, does not dismiss the retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
            shownDialog = null;
        }
    }

    public static class DialogFragmentFactory {


        /**
         * The message is stored only when non-empty. Passing a null cancelListener gives, for
         * example, a progress dialog that the back key cannot cancel.
         */
        public static androidx.fragment.app.DialogFragment newProgressDialog(final String message,
                                                final boolean indeterminate,
                                                DialogInterface.OnCancelListener cancelListener
        ) {
            final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance();

            final Bundle args = new Bundle();
            args.putInt("type", 3);
            if (!TextUtils.isEmpty(message)) {
                args.putString("message", message);
            }
            args.putBoolean("indeterminateProgress", indeterminate);
            args.putBoolean("cancelable", cancelListener != null);

            dialogFragment.setArguments(args);
            dialogFragment.cancelListener = cancelListener;

            return dialogFragment;
        }

        /**
         * The caller's view factory is held in a field, not the bundle, and is used each time
         * onCreateDialog runs.
         */
        public static androidx.fragment.app.DialogFragment newCustomDialog(DialogViewFactory dialogFactory, DialogInterface.OnCancelListener cancelListener) {
            final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance();

            final Bundle args = new Bundle();
            args.putInt("type", 4);
            args.putBoolean("cancelable", cancelListener != null);

            dialogFragment.setArguments(args);
            dialogFragment.dialogFactory = dialogFactory;
            dialogFragment.cancelListener = cancelListener;

            return dialogFragment;
        }

    }

    /**
     * Supplies the title and content views for custom dialogs. Both methods are called every time
     * the dialog is built.
     */
    public interface DialogViewFactory {
        View createTitleView(FragmentActivity context);
        View createContentView(FragmentActivity context);
    }
}
