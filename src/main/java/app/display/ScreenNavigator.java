/*
 * Central navigation contract. It opens screens by id, class or activity with parameters, bundles,
 * tags or request ids, and shows messages, toasts, croutons and many dialog variants. It also
 * covers label actions, online and feature checks, and notification reporting. Only
 * showQuestionDialog has a body here, and it forwards to the platform dialog service.
 */
package app.display;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.BaseQueryResultProvider;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.NotificationRequest;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.CroutonContent;

import app.dialog.PlatformLocator;
import app.plugins.SyncSource;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public interface ScreenNavigator {

    /**
     * Params here are string-to-string pairs, unlike the Map<String, Object> that startScreen and
     * replaceScreen take.
     */
    void openWithParams(Controller.ScreenID screenID, Hashtable<String, String> params);

    void showScreen(BaseScreen screen);

    void openPreviewer(SyncSource source, BaseQueryResultProvider details, int index, ScreenContainer previewerContainer, PreviewerOption previewerOption);

    /**
     * Same arguments as openPreviewer, minus the PreviewerOption.
     */
    void openPreviewerWithoutOption(SyncSource source, BaseQueryResultProvider details, int index, ScreenContainer previewerContainer);

    void refresh();

    void startScreen(Controller.ScreenID screenId, BaseScreen fromScreen, Map<String, Object> hashMap);

    void showMessage(String messsage);

    boolean isBusy();

    void openWithTags(Controller.ScreenID id, String title, Set<String> tags);

    /**
     * The result variants carry a requestId. The container variant below takes a ScreenContainer
     * where this one takes a calling screen.
     */
    void startScreenWithResult(Controller.ScreenID screenId, Map<String, Object> hashMap, int requestId, BaseScreen screen);

    void startScreenWithContainer(Controller.ScreenID screenId, Map<String, Object> hashMap, int requestId, ScreenContainer previewerContainer);

    void goToScreen(Controller.ScreenID screenId);

    boolean isScreenVisible(BaseScreen screen, String id);

    void showCrouton(CroutonContent croutonContent, Activity activity);

    void showAlertDialog(Activity activity, String title, String message, Runnable onPositive, Runnable onNegative);

    /**
     * A question with two answers, each running its action.
     */
    default void showQuestionDialog(BaseScreen screen, String title, String message,
                                    String firstAnswer, Runnable onFirst, String secondAnswer, Runnable onSecond) {
        // Forwards straight to the platform dialog service, so implementations need not override
        // it. Each answer label pairs with the Runnable that follows it in the argument list.
        PlatformLocator.getDialogs().showTwoButtonDialog(screen, title, message, firstAnswer, onFirst, secondAnswer, onSecond);
    }

    void registerScreenListener(Controller.ScreenID screenId, SyncSource source);

    void replaceScreen(Controller.ScreenID id, Map<String, Object> params);

    void showToast(String message);

    void showError(BaseScreen screen, String message);

    void dismissProgressDialog(BaseScreen screen, int requestCode);

    void openSearchScreen(Activity activity, SyncSource source, String searchHint);

    void cancelAllNotifications();

    void showConfirmDialog(BaseScreen caller, String message, String title, Runnable onPositive, Runnable onNegative);

    /**
     * Show a generic dialog
     *
     * @return the id of the dialog
     */
    int showInfoDialog(BaseScreen caller, String message);

    int showSimpleDialog(BaseScreen caller, String message, Runnable onPositive);

    /**
     * Besides the two actions, this variant also takes checkbox text and an item count.
     */
    int showDialogWithOptions(BaseScreen caller, String text, Runnable positiveRunnable, Runnable negativeRunnable, String checkBoxText, long itemCount);

    int showTimedDialog(BaseScreen caller, String text, Runnable positiveRunnable, Runnable negativeRunnable, long timeout);

    void dismissDialog(int dialogId);

    /**
     * Three-button variant: each Runnable pairs with the label argument that follows it, plus a
     * timeout.
     */
    int showChoiceDialog(BaseScreen caller, String text, Runnable positiveRunnable, String positiveText, Runnable neutralRunnable, String neutralText, Runnable negativeRunnable, String negativeText, long timeout);

    int showTimedDialogWithId(BaseScreen caller, String text, Runnable positiveRunnable, Runnable negativeRunnable, long timeout);

    /**
     * Same as showChoiceDialog without the negative button and its label.
     */
    int showMultiChoiceDialog(BaseScreen caller, String text, Runnable positiveRunnable, String positiveText, Runnable neutralRunnable, String neutralText, long timeout);

    void openScreen(Controller.ScreenID screenId, Bundle bundle);

    void startClassScreen(Class<? extends BaseScreen> screenClass, String title, Set<String> tags, Bundle bundle);

    void launchClassScreen(Class<? extends BaseScreen> screenClass, Bundle bundle, boolean isDestroyable);

    void startActivityScreen(Controller.ScreenID screenId, Activity activity, Map<String, Object> params);

    void closeActivity(Activity activity);

    void clearBackStack();

    /**
     * Label operations: toggling selection, deleting and renaming take the Label object itself.
     */
    void setLabelSelected(Label label, boolean selected);

    void deleteLabel(Label label);

    void renameLabel(Label label, String newLabelName);

    boolean hasPendingActions();

    Class<? extends BaseScreen> getScreenClass(@NonNull Controller.ScreenID screenID);

    boolean isOnline();

    boolean canHandleIntent(Activity context, String intent);

    void startActivityForResult(Activity activity, int requestCode);

    boolean isFeatureEnabled(int id);

    boolean isValidUrl(String url);

    void setScreenEnabled(Controller.ScreenID screenId, boolean isEnabled);

    /**
     * Like startScreenWithResult, plus an onSelected Runnable; requestId and onSelected are final
     * parameters.
     */
    void startScreenWithResultCallback(Controller.ScreenID screenId, Map<String, Object> params, final int requestId, BaseScreen fromScreen, final Runnable onSelected);

    void reportNotificationEvent(NotificationRequest notificationSpec, NotificationAnalytics.Events event);

    int getStatusCode(Activity activity, String message);

    /**
     * Listener for success, failure and progress. Payloads are untyped Objects, so receivers must
     * cast them.
     */
    interface NavigatorListener {
        void onSuccess(Object result);
        void onFailure(Object error);
        void onProgress(Object p1, int p2, boolean p3);
    }
}
