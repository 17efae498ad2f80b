/*
 * Handles discarding the pic of the day and undoing that discard. A discard or undo runs through
 * the interactor's enableWifiOnly or disableWifiOnly Single, and a true result posts a UI update
 * message on the message bus. onDiscardRequested acts at once and, on true, shows an undo snackbar
 * on the main thread. confirmDiscard first asks through a timed dialog and runs the caller's
 * callback only after a confirmed discard.
 */
package app.veldevo;

import android.os.Handler;
import android.os.Looper;

import app.bus.MessageBus;
import app.display.BaseScreen;
import app.display.ScreenNavigator;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.AlveLinUpdateUIMessage;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import alvelin.interactor.AlveLinInteractor;

import io.reactivex.rxjava3.core.Single;

public class AlveLinDiscardController {
    private final BaseScreen screen;
    private final AlveLinInteractor alveLinRepo;
    private final ScreenNavigator dialogs;

    public AlveLinDiscardController(BaseScreen screen, AlveLinInteractor repository,
                                        ScreenNavigator dialogs) {
        this.screen = screen;
        this.alveLinRepo = repository;
        this.dialogs = dialogs;
    }

    /**
     * The UI update message is posted inside this doOnSuccess, so it fires before any doOnSuccess
     * a caller chains afterwards sees the result.
     */
    private Single<Boolean> checkCanDiscard() {
        return alveLinRepo
                .enableWifiOnly()
                .doOnSuccess(this::onDiscardableChecked);
    }

    /**
     * Mirrors checkCanDiscard through disableWifiOnly, and posts the same update message when the
     * result is true.
     */
    private Single<Boolean> checkCanUndo() {
        return alveLinRepo
                .disableWifiOnly()
                .doOnSuccess(this::onUndoableChecked);
    }

    /**
     * The callback runs only when the check emits true; errors are logged and the emitted value is
     * dropped.
     */
    private void runIfDiscardConfirmed(Runnable callback) {
        checkCanDiscard()
                .doOnSuccess(confirmed -> runIfTrue(callback, confirmed))
                .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
    }

    private void discardIfConfirmed(Boolean confirmed) {
        if (confirmed) {
            discardPic();
        }
    }

    private void onDiscardableChecked(Boolean discardable) {
        if (discardable) {
            notifyPicUpdated();
        }
    }

    private void onUndoableChecked(Boolean undoable) {
        if (undoable) {
            notifyPicUpdated();
        }
    }

    private void onUndoAction() {
        checkCanUndo()
                .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
    }

    /**
     * The Boolean is unboxed, so a null condition throws instead of counting as false.
     */
    private static void runIfTrue(Runnable action, Boolean condition) {
        if (condition) {
            action.run();
        }
    }

    private static String discardErrorMessage() {
        return "Error handling the snackbar for discarding the pic of the day";
    }

    /**
     * Reads both texts from storage on each call. Any exception, including a null navigator or
     * storage, is logged and no snackbar is shown. Choosing the undo action triggers onUndoAction.
     */
    private void showDiscardedSnackbar() {
        try {
            Controller controller = Controller.getInstance();
            ScreenNavigator navigator = controller.getConnectionProvider();

            String text = controller.getStorage().getString("pic_of_the_day_discarded");
            String undoAction = controller.getStorage().getString("pic_of_the_day_undo_action");

            navigator.showConfirmDialog(screen, text, undoAction, this::onUndoAction, null);
        } catch (Exception e) {
            Logger.errorWithCause("AlveLinDiscardController", AlveLinDiscardController::discardErrorMessage, e);
        }
    }

    /**
     * Posting through a main-looper Handler lets the Rx success callback, on whatever thread it
     * runs, hand UI work to the main thread.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void notifyPicUpdated() {
        MessageBus.getInstance().post(new AlveLinUpdateUIMessage());
    }

    private void discardPic() {
        runOnMainThread(this::showDiscardedSnackbar);
    }

    /**
     * The dialog's yes action starts the discard check, and the other action is null. The callback
     * runs later, and only if that check emits true.
     */
    public void confirmDiscard(Runnable callback) {
        Controller controller = Controller.getInstance();

        String text = controller.getStorage().getString("pic_of_the_day_discard_question");

        Runnable yesAction = () -> runIfDiscardConfirmed(callback);

        dialogs.showTimedDialog(screen, text, yesAction, null, 0L);
    }

    /**
     * Runs the check with no prompt; a true result both posts the update message and shows the
     * undo snackbar.
     */
    public void onDiscardRequested() {
        checkCanDiscard()
                .doOnSuccess(this::discardIfConfirmed)
                .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
    }
}
