/*
 * Builds and shows Android alert, list, single-choice, text-input and progress dialogs for screens
 * and activities. The convenience methods fill a DialogSpec or DialogOptions and hand it to
 * showDialog or showContextProgress, which set up an AlertDialog.Builder or ProgressDialog on a
 * themed context. Builders become dialogs either through createAndShow, posted to the activity's
 * UI thread, or through showBuilder, run on the main scheduler by the cached Single in
 * createConfirmObservable. Both show the dialog first and only then make links in its message
 * clickable. Progress dialogs come back as a DialogHandle whose dismiss also cancels a pending
 * delayed show, and exceptions from show() are caught and logged rather than passed to callers.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;
import app.util.Callback;
import java.util.Optional;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Holds no fields, so each dialog's state lives only in its builder, the dialog itself and the
 * listeners built for it, and one instance can serve every screen.
 */
public class AndroidDialogManager implements DialogHelper {
    /**
     * Posting to the UI thread lets callers on any thread use it. The catch covers only the
     * posting; createAndShow runs later on the UI thread and handles its own show() failure.
     */
    private void showOnUiThread(Activity activity, AlertDialog.Builder builder) {
        try {
            activity.runOnUiThread(()
                    -> AndroidDialogManager.createAndShow(builder)
            );
        } catch (Exception e) {
            AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot display dialog! The activity is gone", e);
        }
    }

    /**
     * The screen is cast to Activity outside the try in showOnUiThread, so a screen that is not an
     * Activity throws ClassCastException to the caller.
     */
    private void showOnScreen(BaseScreen screen, AlertDialog.Builder builder) {
        showOnUiThread((Activity) screen, builder);
    }

    /**
     * Adapts a ProgressDialog to DialogHandle; the optional subscription is the pending delayed
     * show and is empty when the dialog was shown at once.
     */
    private DialogHelper.DialogHandle wrapProgress(ProgressDialog dialog, final Optional<Disposable> subscription) {
        return new DialogHelper.DialogHandle() {
            @Override
            public void setProgress(int value) {
                // Errors from a dialog whose window is already gone are swallowed, so callers can
                // report progress without checking its state.
                try {
                    dialog.setProgress(value);
                } catch (Throwable e) {
                }
            }

            @Override
            public void dismiss() {
                try {
                    dialog.dismiss();
                } catch (Throwable th) {
                }
                // Disposing after dismiss stops a timer that has not fired yet, so a dialog
                // dismissed before its delay ends never appears afterwards.
                subscription.ifPresent(Disposable::dispose);
            }
        };
    }

    /**
     * The dialog argument is dropped and a null runnable is allowed, so callers may pass no cancel
     * action.
     */
    private DialogInterface.OnCancelListener cancelListener(final Runnable onCancel) {
        return (dialog) -> AndroidDialogManager.runOnCancel(onCancel, dialog);
    }

    /**
     * The EditText is read when the button is clicked, so the callback gets the text as the user
     * left it, not the prefilled message.
     */
    private DialogInterface.OnClickListener textClickListener(final EditText editText, final DialogHelper.InputCallback callback) {
        return (dialog, which) -> AndroidDialogManager.deliverInput(callback, editText, dialog, which);
    }

    private DialogInterface.OnClickListener runnableClickListener(final Runnable action) {
        return (dialog, which) -> AndroidDialogManager.onClickRun(action, dialog, which);
    }

    /**
     * Runs on the UI thread through showOnUiThread. The window changes are made between create()
     * and show(), so they are in place when the window first appears.
     */
    private static void createAndShow(AlertDialog.Builder builder) {
        final AlertDialog dialog = builder.create();
        // let the soft keyboard come up for input fields inside the dialog
        dialog.getWindow().clearFlags(131080);
        dialog.getWindow().setSoftInputMode(5);
        try {
            dialog.show();
        } catch (Exception e) {
            AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot display dialog! The activity is gone", e);
        }
        // The lookup is done after show(), once the dialog's views have been built; without the
        // movement method, links in an HTML message would render but not react to taps.
        try {
            if (dialog.findViewById(16908299) != null) {
                TextView message = (TextView) dialog.findViewById(16908299);
                if (message != null) {
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot set the click callback of a link (if any) inside the dialog", e);
        }
    }

    private static void runOnCancel(final Runnable onCancel, DialogInterface unused) {
        if (onCancel != null) {
            onCancel.run();
        }
    }

    /**
     * With a null action the button only closes the dialog.
     */
    private static void onClickRun(final Runnable action, DialogInterface unused, int ignored) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * With a null callback the button closes the dialog without reading the text.
     */
    private static void deliverInput(final DialogHelper.InputCallback callback, EditText editText, DialogInterface unused, int ignored) {
        if (callback != null) {
            callback.onInput(editText.getText().toString());
        }
    }

    /**
     * Same show and link steps as createAndShow but without the window changes. The link step sits
     * inside the show try, so it is skipped when show() fails, and the dialog is returned either
     * way.
     */
    private Dialog showBuilder(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
            try {
                if (dialog.findViewById(16908299) != null) {
                    TextView message = (TextView) dialog.findViewById(16908299);
                    if (message != null) {
                        message.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            } catch (Exception e) {
                AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot set the click callback of a link (if any) inside the dialog", e);
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot display dialog! The activity is gone", e);
        }
        return dialog;
    }

    /**
     * Every builder here is created on this wrapper, so dialogs take their look from
     * R.style.base_alert_dialog rather than from the host screen's theme alone.
     */
    private static Context ctx(Context context) {
        return new androidx.appcompat.view.ContextThemeWrapper(context, R.style.base_alert_dialog);
    }

    @Override
    public void showOneButtonDialog(BaseScreen screen, String title, String message, String buttonTitle, Runnable onClickAction) {
        // Passes null for every other label and action, so cancelling runs nothing.
        showThreeButtonDialog(screen, title, message, buttonTitle, onClickAction, null, null, null, null, null);
    }

    @Override
    public void showTwoButtonDialog(BaseScreen screen, String title, String message, String okButtonTitle, Runnable onOKClickAction, String cancelButtonTitle, Runnable onCancelClickAction) {
        showThreeButtonDialog(screen, title, message, okButtonTitle, onOKClickAction, cancelButtonTitle, onCancelClickAction, null, null, null);
    }

    /**
     * Only labels and actions are copied; choice, viewCallback and cancelable keep whatever
     * DialogSpec starts with.
     */
    @Override
    public void showThreeButtonDialog(BaseScreen screen, String title, String message, String okButtonTitle, Runnable onOKClickAction, String cancelButtonTitle, Runnable onCancelClickAction, String neutralButtonTitle, Runnable onNeutralClickAction, Runnable onCancelAction) {
        DialogHelper.DialogSpec spec = new DialogHelper.DialogSpec();
        spec.title = title;
        spec.message = message;
        spec.positiveText = okButtonTitle;
        spec.positiveAction = onOKClickAction;
        spec.negativeText = cancelButtonTitle;
        spec.negativeAction = onCancelClickAction;
        spec.neutralText = neutralButtonTitle;
        spec.neutralAction = onNeutralClickAction;
        spec.cancelAction = onCancelAction;
        showDialog(screen, spec);
    }

    @Override
    public DialogHelper.DialogHandle showProgress(BaseScreen screen, DialogHelper.DialogOptions options) {
        // A null screen gives a null handle, so callers must check the result before calling
        // setProgress or dismiss.
        if (screen == null) {
            AppLogger.errorWith("AndroidDialogManager", () -> "Failed to show progress dialog, screen is null");
            return null;
        }
        return showContextProgress(screen.getUiScreen(), options);
    }

    @Override
    public DialogHelper.DialogHandle showContextProgress(Context context, DialogHelper.DialogOptions options) {
        if (context == null) {
            AppLogger.errorWith("AndroidDialogManager", () -> "Failed to show progress dialog, context is null");
            return null;
        }
        // The dialog is built on the calling thread from the given context; the cancel listener
        // runs options.onClick when the user cancels.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(options.title);
        dialog.setMessage(options.message);
        dialog.setIndeterminate(options.dismissOnTap);
        dialog.setProgressStyle(!options.dismissOnTap ? 1 : 0);
        dialog.setMax(options.iconResId);
        dialog.setCancelable(options.cancelable);
        dialog.setOnCancelListener(cancelListener(options.onClick));
        // If show() throws, the dialog is still wrapped and returned, so dismiss() on the handle
        // stays harmless. Example: timeoutMillis 500 starts a 500 ms timer and shows on the main
        // thread unless dismiss() disposed it first.
        try {
            // with a delay the dialog is shown only once the timer fires
            if (options.timeoutMillis > 0) {
                // The show runs on the main thread once the timer fires. An exception thrown there
                // goes to RxUtils.LOG_ERROR, not to the catch below.
                return wrapProgress(dialog, Optional.of(Observable.timer(options.timeoutMillis, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe((tick) -> showProgressDialog(dialog, tick), RxUtils.LOG_ERROR)));
            }
            // With timeoutMillis zero or negative the dialog is shown at once on the calling
            // thread, so this path needs a UI-thread caller.
            dialog.show();
            return wrapProgress(dialog, Optional.empty());
        } catch (Exception e) {
            AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot display dialog! The activity is gone", e);
            return wrapProgress(dialog, Optional.empty());
        }
    }

    /**
     * Only title and message are set; delay, cancelability and progress style all keep the values
     * DialogOptions starts with. The activity is passed straight as the context.
     */
    @Override
    public DialogHelper.DialogHandle createProgressDialog(Activity activity, String title, String message) {
        DialogHelper.DialogOptions options = new DialogHelper.DialogOptions();
        options.title = title;
        options.message = message;
        return showContextProgress(activity, options);
    }

    @Override
    public DialogHelper.DialogHandle createWaitDialog(BaseScreen screen, String title, String message) {
        DialogHelper.DialogOptions options = new DialogHelper.DialogOptions();
        options.title = title;
        options.message = message;
        // Goes through showProgress, so a null screen yields a null handle instead of reaching
        // showContextProgress.
        return showProgress(screen, options);
    }

    /**
     * Tapping an item closes the list and reports its index; there are no buttons. Example: items
     * {"A","B","C"}, tapping "B" calls callback with 1. Shown directly on the calling thread,
     * unlike showDialog.
     */
    @Override
    public void showListDialog(BaseScreen screen, String title, CharSequence[] items, Callback<Integer> callback) {
        if (screen == null) {
            AppLogger.errorWith("AndroidDialogManager", () -> "Failed to show single choice dialog, screen is null");
            return;
        }
        Context dialogContext = ctx((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(title);
        builder.setItems(items, (DialogInterface.OnClickListener) (dialog, which) -> deliverChoice(callback, dialog, which));
        Dialog alert11 = builder.create();
        try {
            alert11.show();
        } catch (Exception e) {
            AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot display dialog! The activity is gone", e);
        }
    }

    @Override
    public void showSingleChoiceDialog(Activity activity, String title, CharSequence[] items, int checkedItem, String okButtonTitle, final Callback<Integer> callback) {
        if (activity == null) {
            AppLogger.errorWith("AndroidDialogManager", () -> "Failed to show radio dialog, activity is null");
            return;
        }
        Context dialogContext = ctx(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(title);
        // A one-element array stands in for a mutable local because lambda captures must be
        // effectively final. Example: checkedItem 2, user taps 0 then 3, OK delivers 3; OK with no
        // tap delivers 2.
        final int[] currentItem = {checkedItem};
        builder.setSingleChoiceItems(items, checkedItem, (DialogInterface.OnClickListener) (dialog, which) -> rememberChoice(currentItem, dialog, which));
        // Only the OK button delivers a choice; cancelling the dialog reports nothing.
        builder.setPositiveButton(okButtonTitle, (DialogInterface.OnClickListener) (dialog, which) -> deliverCheckedChoice(callback, currentItem, dialog, which));
        Dialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            AppLogger.errorWithCause("AndroidDialogManager", () -> "Cannot display dialog! The activity is gone", e);
        }
    }

    @Override
    public void showMessage(Activity activity, String message) {
        // Empty title, one button labelled from storage key "dialog_ok", no action. The returned
        // Single is dropped, but the dialog still shows because createConfirmObservable subscribes
        // itself.
        createConfirmObservable(activity, "", message, Controller.getInstance().getStorage().getString("dialog_ok"), null, null, null);
    }

    @Override
    public void showNotice(BaseScreen screen, String title, String message, String buttonTitle) {
        // A null action means the button only closes the dialog.
        showOneButtonDialog(screen, title, message, buttonTitle, (Runnable) null);
    }

    @Override
    public void showDialog(BaseScreen screen, DialogHelper.DialogSpec spec) {
        if (screen == null) {
            AppLogger.errorWith("AndroidDialogManager", () -> "Failed to show alert dialog, screen is null");
            return;
        }
        Context dialogContext = ctx((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(spec.title);
        // API 24 and later use the flag-taking overload of Html.fromHtml; older versions only have
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setMessage(Html.fromHtml(spec.message, 63));
        } else {
            builder.setMessage(Html.fromHtml(spec.message));
        }
        // spec.choice is used as a layout resource id. viewCallback sees the inflated view before
        // it is attached, and its errors are logged so the dialog still shows.
        final Integer layoutId = spec.choice;
        if (layoutId != null) {
            final View v = LayoutInflater.from(dialogContext).inflate(layoutId, null);
            if (v != null && spec.viewCallback != null) {
                try {
                    spec.viewCallback.onViewReady(v);
                } catch (Exception e) {
                    AppLogger.errorWithCause("AndroidDialogManager", () -> "Error initializing the custom view of the dialog", e);
                }
            }
            builder.setView(v);
        }
        builder.setPositiveButton(spec.positiveText, runnableClickListener(spec.positiveAction));
        builder.setNegativeButton(spec.negativeText, runnableClickListener(spec.negativeAction));
        builder.setNeutralButton(spec.neutralText, runnableClickListener(spec.neutralAction));
        // The cancel listener covers cancelling by back or outside touch, which is separate from
        // the negative button's action.
        builder.setOnCancelListener(cancelListener(spec.cancelAction));
        builder.setCancelable(spec.cancelable);
        // Display is posted to the activity's UI thread, so showDialog may be called from any
        // thread.
        showOnScreen(screen, builder);
    }

    /**
     * The timer's tick value is unused; only the show matters.
     */
    private static void showProgressDialog(ProgressDialog dialog, Long t) throws Throwable {
        dialog.show();
    }

    /**
     * Unlike the other click helpers this does not check for null, so callback must be non-null.
     */
    private static void deliverChoice(Callback callback, DialogInterface dialog, int which) {
        callback.accept(Integer.valueOf(which));
    }

    private static void rememberChoice(int[] iArr, DialogInterface dialog, int which) {
        iArr[0] = which;
    }

    /**
     * The button index is ignored; the remembered item index is delivered instead.
     */
    private static void deliverCheckedChoice(Callback callback, int[] iArr, DialogInterface dialog, int which) {
        callback.accept(Integer.valueOf(iArr[0]));
    }

    /**
     * Shows a one-field text input through showEditDialog with no input filters; each button
     * passes the field's current text to its own callback.
     */
    @Override
    public void showCheckboxDialog(final BaseScreen screen, String title, String body, boolean isPassword, String positiveLabel, DialogHelper.InputCallback positiveClickAction, String negativeLabel, DialogHelper.InputCallback negativeClickAction) {
        showEditDialog(screen, title, body, isPassword, positiveLabel, positiveClickAction, negativeLabel, negativeClickAction, null);
    }

    /**
     * Activity variant of the same input dialog, shown through showInputOnActivity with no
     * filters.
     */
    @Override
    public void showCheckboxActivityDialog(Activity activity, String title, String body, boolean isPassword, String positiveLabel, DialogHelper.InputCallback positiveClickAction, String negativeLabel, DialogHelper.InputCallback negativeClickAction) {
        showInputOnActivity(activity, title, body, isPassword, positiveLabel, positiveClickAction, negativeLabel, negativeClickAction, null);
    }

    @Override
    public Single<Dialog> createConfirmObservable(Context context, String title, String message, String positiveLabel, Runnable positiveClickAction, String negativeLabel, Runnable negativeClickAction) {
        // Neutral button, cancel action, choice and cancelable keep DialogSpec's starting values;
        // only title, message and the two buttons are set.
        DialogHelper.DialogSpec spec = new DialogHelper.DialogSpec();
        spec.title = title;
        spec.message = message;
        spec.positiveText = positiveLabel;
        spec.positiveAction = positiveClickAction;
        spec.negativeText = negativeLabel;
        spec.negativeAction = negativeClickAction;
        Context dialogContext = ctx(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(spec.title);
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setMessage(Html.fromHtml(spec.message, 63));
        } else {
            builder.setMessage(Html.fromHtml(spec.message));
        }
        final Integer layoutId = spec.choice;
        if (layoutId != null) {
            final View v = LayoutInflater.from(dialogContext).inflate(layoutId, null);
            if (v != null && spec.viewCallback != null) {
                try {
                    spec.viewCallback.onViewReady(v);
                } catch (Exception e) {
                    AppLogger.errorWithCause("AndroidDialogManager", () -> "Error initializing the custom view of the dialog", e);
                }
            }
            builder.setView(v);
        }
        builder.setPositiveButton(spec.positiveText, runnableClickListener(spec.positiveAction));
        builder.setNegativeButton(spec.negativeText, runnableClickListener(spec.negativeAction));
        builder.setNeutralButton(spec.neutralText, runnableClickListener(spec.neutralAction));
        builder.setOnCancelListener(cancelListener(spec.cancelAction));
        builder.setCancelable(spec.cancelable);
        // the dialog is created and shown right away; the cached result hands it out later
        Single<Dialog> dialogSource = Single.fromCallable(() -> createAlertDialog(builder)).subscribeOn(AndroidSchedulers.mainThread()).cache();
        // Without cache(), each later subscription would run createAlertDialog again and show
        // another dialog; with it every subscriber receives the one Dialog made here.
        dialogSource.subscribe();
        return dialogSource;
    }

    /**
     * Runs on the main thread through subscribeOn in createConfirmObservable, and returns the
     * dialog even when show() failed.
     */
    private Dialog createAlertDialog(AlertDialog.Builder builder) throws Exception {
        Dialog alert = showBuilder(builder);
        return alert;
    }

    /**
     * A message dialog with no title and a single button whose action may be null.
     */
    public void showMessageDialog(Activity activity, String message, String buttonTitle, Runnable onClickAction) {
        createConfirmObservable(activity, "", message, buttonTitle, onClickAction, null, null);
    }

    /**
     * Builds the input dialog with an extra dialog style on top of the themed wrapper, while the
     * layout is inflated from the activity itself.
     */
    public void showInputOnActivity(Activity activity, String title, String message, boolean isPassword, String positiveLabel, DialogHelper.InputCallback positiveClickAction, String negativeLabel, DialogHelper.InputCallback negativeClickAction, InputFilter[] inputFilter) {
        Context dialogContext = ctx(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.alert_dialog_edit_text_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.alert_dialog_edit_text);
        // The message argument is the field's starting text, not a label above it.
        editText.setText(message);
        editText.requestFocus();
        if (isPassword) {
            editText.setInputType(128);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Filters replace any the layout set. Example: a LengthFilter of 4 keeps at most four
        // characters as the user types.
        if (inputFilter != null) {
            editText.setFilters(inputFilter);
        }
        builder.setView(layout);
        // Both buttons read the field, so the negative callback also receives whatever was typed.
        builder.setPositiveButton(positiveLabel, textClickListener(editText, positiveClickAction));
        builder.setNegativeButton(negativeLabel, textClickListener(editText, negativeClickAction));
        showOnUiThread(activity, builder);
    }

    /**
     * Same dialog as showInputOnActivity for a BaseScreen cast to Context, inflated from the
     * themed context and shown through showOnScreen; unlike showDialog there is no null check on
     * screen.
     */
    @Override
    public void showEditDialog(final BaseScreen screen, String title, String message, boolean isPassword, String positiveLabel, DialogHelper.InputCallback positiveClickAction, String negativeLabel, DialogHelper.InputCallback negativeClickAction, InputFilter[] inputFilter) {
        Context dialogContext = ctx((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(title);
        LayoutInflater inflater = LayoutInflater.from(dialogContext);
        View layout = inflater.inflate(R.layout.alert_dialog_edit_text_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.alert_dialog_edit_text);
        editText.setText(message);
        if (isPassword) {
            editText.setInputType(128);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (inputFilter != null) {
            editText.setFilters(inputFilter);
        }
        editText.requestFocus();
        builder.setView(layout);
        builder.setPositiveButton(positiveLabel, textClickListener(editText, positiveClickAction));
        builder.setNegativeButton(negativeLabel, textClickListener(editText, negativeClickAction));
        showOnScreen(screen, builder);
    }
}
