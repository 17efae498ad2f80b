/*
 * Declares the app's dialog API: one-, two- and three-button prompts, checkbox and input prompts,
 * choice lists, progress and wait dialogs, and an RxJava confirm dialog. Default methods give
 * these extra names by forwarding their arguments to them. Callers reach the implementation
 * through getInstance, which asks PlatformLocator for the platform components' dialog helper.
 * Long-running dialogs return a DialogHandle that the caller keeps to update progress and to
 * dismiss. DialogSpec and DialogOptions are plain field bags that the caller fills before passing
 * them in.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;

import app.display.BaseScreen;
import app.util.Callback;

import io.reactivex.rxjava3.core.Single;

public interface DialogHelper {

    // all the available buttons

    // 1. One button dialogs
    void showOneButtonDialog(final BaseScreen screen, final String title, final String message,
                             final String buttonText, final Runnable onClick);

    // yes/no
    void showTwoButtonDialog(final BaseScreen screen,
                             final String title, final String message,
                             final String buttonOkText, final Runnable onOkClick,
                             final String buttonNoText, final Runnable onNoClick);

    // yes/no/cancel
    void showThreeButtonDialog(final BaseScreen screen,
                               final String title, final String message,
                               final String buttonPositiveText, final Runnable onPositiveClick,
                               final String buttonNegativeText, final Runnable onNegativeClick,
                               final String buttonNeutralText, final Runnable onNeutralClick,
                               final Runnable onCancelClick);

    void showNotice(final BaseScreen screen, final String title, String message, final String ok);


    // 2. Dialogs with checkbox
    void showEditDialog(final BaseScreen screen,
                        final String title, final String message,
                        final boolean checked, final String checkboxMessage,
                        final InputCallback onOkClick, final String cancelMessage,
                        final InputCallback onCancelClick, final InputFilter[] filters
    );

    /**
     * Activity-based variant of showCheckboxDialog. The Activity overload of showInputDialog and
     * showTextInputDialog both forward here.
     */
    void showCheckboxActivityDialog(final Activity activity, final String title,
                                    final String message,
                                    final boolean checked, final String checkboxMessage,
                                    final InputCallback onOkClick, final String cancelMessage,
                                    final InputCallback onCancelClick);

    /**
     * BaseScreen counterpart of showCheckboxActivityDialog. The BaseScreen overload of
     * showInputDialog forwards here.
     */
    void showCheckboxDialog(final BaseScreen screen, final String title,
                            final String message,
                            final boolean checked, final String checkboxMessage,
                            final InputCallback onOkClick, final String cancelMessage,
                            final InputCallback onCancelClick);


    // 3. Radio lists
    void showListDialog(final BaseScreen screen,
                        final String title, final CharSequence[] options,
                        final Callback<Integer> onSelected);

    /**
     * Unlike showListDialog, this takes an Activity, an initially selected index and the text for
     * a confirm button.
     */
    void showSingleChoiceDialog(final Activity activity,
                                final String title, final CharSequence[] choices,
                                final int selected, final String confirm,
                                final Callback<Integer> onSelected);


    // Actively running dialogs
    DialogHandle showProgress(BaseScreen screen, DialogOptions dialogOptions);

    /**
     * Context-based counterpart of showProgress. createDialog forwards here.
     */
    DialogHandle showContextProgress(Context context, DialogOptions dialogOptions);

    /**
     * Both createWaitDialog and createProgressDialog take the message before the title, the
     * reverse of the show methods above.
     */
    DialogHandle createWaitDialog(BaseScreen screen, String message, String title);

    DialogHandle createProgressDialog(Activity screen, String messageText, String msgTitle);

    /**
     * Hands the dialog back inside an RxJava Single. The Context overload of showConfirmDialog
     * returns this Single unchanged.
     */
    Single<Dialog> createConfirmObservable(final Context context, final String title,
                                         final String message, final String buttonOkText,
                                         final Runnable onOk, final String buttonNoText,
                                         final Runnable onCancel);


    // other
    void showMessage(Activity activity, String message);

    /**
     * Takes everything through one DialogSpec. Only DialogSpec carries a ViewReadyCallback and a
     * preselected choice.
     */
    void showDialog(final BaseScreen screen, final DialogSpec spec);

    /**
     * A dialog input callback.
     */
    // Other names the callers use for the dialogs above

    default void showConfirmDialog(BaseScreen screen, String title, String message,
                                   String buttonOkText, Runnable onOkClick,
                                   String buttonNoText, Runnable onNoClick) {
        // showConfirmation and showConfirmationDialog make the same call. All three pass their
        // arguments unchanged to showTwoButtonDialog.
        showTwoButtonDialog(screen, title, message, buttonOkText, onOkClick, buttonNoText, onNoClick);
    }

    default void showConfirmDialog(BaseScreen screen, String title, String message,
                                   String buttonText, Runnable onClick) {
        // The single-button form of showConfirmDialog maps to showOneButtonDialog.
        showOneButtonDialog(screen, title, message, buttonText, onClick);
    }

    default Single<Dialog> showConfirmDialog(Context context, String title, String message,
                                             String buttonOkText, Runnable onOk,
                                             String buttonNoText, Runnable onCancel) {
        // This overload takes a Context instead of a BaseScreen. It returns the Single from
        // createConfirmObservable instead of void.
        return createConfirmObservable(context, title, message, buttonOkText, onOk, buttonNoText, onCancel);
    }

    default void showConfirmation(BaseScreen screen, String title, String message,
                                  String buttonOkText, Runnable onOkClick,
                                  String buttonNoText, Runnable onNoClick) {
        showTwoButtonDialog(screen, title, message, buttonOkText, onOkClick, buttonNoText, onNoClick);
    }

    default void showInputDialog(Activity activity, String title, String message, boolean password,
                                 String okText, InputCallback onOkClick,
                                 String cancelText, InputCallback onCancelClick) {
        // Passes its arguments, in the same order, to showCheckboxActivityDialog.
        // showTextInputDialog makes the same call.
        showCheckboxActivityDialog(activity, title, message, password, okText, onOkClick, cancelText, onCancelClick);
    }

    default void showInputDialog(BaseScreen screen, String title, String message, boolean password,
                                 String okText, InputCallback onOkClick,
                                 String cancelText, InputCallback onCancelClick) {
        showCheckboxDialog(screen, title, message, password, okText, onOkClick, cancelText, onCancelClick);
    }

    default void showConfirmationDialog(BaseScreen screen, String title, String message,
                                        String buttonOkText, Runnable onOkClick,
                                        String buttonNoText, Runnable onNoClick) {
        showTwoButtonDialog(screen, title, message, buttonOkText, onOkClick, buttonNoText, onNoClick);
    }

    default void showTextInputDialog(Activity activity, String title, String message, boolean password,
                                     String okText, InputCallback onOkClick,
                                     String cancelText, InputCallback onCancelClick) {
        showCheckboxActivityDialog(activity, title, message, password, okText, onOkClick, cancelText, onCancelClick);
    }

    default void showToast(Activity activity, String message) {
        showMessage(activity, message);
    }

    default DialogHandle createDialog(Context context, DialogOptions dialogOptions) {
        // Returns the handle produced by showContextProgress with the same options.
        return showContextProgress(context, dialogOptions);
    }

    static DialogHelper getInstance() {
        // No helper is cached here. Each call asks PlatformLocator, which builds the platform
        // components on first use and reuses them afterwards.
        return PlatformLocator.getDialogs();
    }

    /**
     * Receives the entered text in edit, checkbox and input dialogs. Both the OK and the cancel
     * actions use this type.
     */
    interface InputCallback {

        /**
         * Called with the dialog's input.
         *
         * @param input Input entered by the user.
         */
        public void onInput(String input);
    }

    /**
     * Returned by the progress and wait methods. The caller holds it to set a percentage and to
     * close the dialog.
     */
    interface DialogHandle {
        void dismiss();
        void setProgress(int percent);
    }

    /**
     * Reached through DialogSpec.viewCallback.
     */
    interface ViewReadyCallback {
        void onViewReady(View view);
    }


    /**
     * Mutable public fields read by showDialog. Unset texts and actions stay null, and cancelable
     * starts as true.
     */
    class DialogSpec {
        public String title;
        public String message;
        public String positiveText;
        public String negativeText;
        public String neutralText;
        public Runnable positiveAction;
        public Runnable negativeAction;
        public Runnable neutralAction;
        public Runnable cancelAction;
        public ViewReadyCallback viewCallback;
        /**
         * Boxed, so an unset choice (null) is distinct from index 0.
         */
        public Integer choice;
        public boolean cancelable = true;
    }


    /**
     * Options for showProgress, showContextProgress and createDialog. Unset fields keep Java
     * defaults: iconResId and timeoutMillis start at 0, and title, message and onClick start as
     * null.
     */
    class DialogOptions {

        public String title;
        public String message;
        public Runnable onClick;
        public int iconResId;
        public boolean cancelable = true;
        /**
         * Starts false, while cancelable starts true.
         */
        public boolean dismissOnTap = false;
        public long timeoutMillis;
    }
}
