/*
 * Navigates to the item nearest the pic of the day's last update time. goToDate records an
 * analytics event, then runs the id lookup on the io scheduler and delivers its result or error to
 * the caller's callbacks on the Android main thread. The lookup throws when there is no update
 * time, or when the cursor from source 2048 is null or empty. Those errors go to the failure
 * callback.
 */
package app.veldevo;

import analytics.AnalyticsManager;

import app.util.Callback;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.util.Logger;

import alvelin.interactor.AlveLinInteractor;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.joda.time.DateTime;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class AlveLinGoToDateController {
    private final AlveLinInteractor alveLinRepo;

    public AlveLinGoToDateController(AlveLinInteractor plainRepo) {
        alveLinRepo = plainRepo;
    }

    /**
     * Maybe.create defers the cursor query until subscription, and subscribeOn moves that work
     * onto the io scheduler.
     */
    private Maybe<Long> findNearPicItemId() {
        return Maybe
                .create(this::emitNearPicItemId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only the first row's value is used, cast to Long. The cursor is closed in finally on both
     * success and failure, including the empty-result throw.
     */
    private long queryNearPicItemId() throws Exception {
        DateTime lastUpdateTime = alveLinRepo.getLastUpdateTime();
        if (lastUpdateTime == null) {
            throw new Exception("Cannot execute getIdOfItemNearAlveLin: pic of the day is not present");
        }
        Cursor2 cursor = null;
        try {
            cursor = Controller.getInstance().getTaskQueue().getSource(2048).createCursor(lastUpdateTime);
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception("Cannot execute getIdOfItemNearAlveLin: query result is null or empty");
            }

            return (Long) cursor.nextElement().getValue();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void goToItemNearPic(Callback<Long> results, Callback failureAction) {
        findNearPicItemId()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        id -> acceptIfPresent(results, id),
                        cause -> onGoToDateError(failureAction, cause)
                );
    }

    /**
     * Each call ends in onSuccess or onError, so this Maybe never completes empty.
     */
    private void emitNearPicItemId(MaybeEmitter<Long> emitter) {
        try {
            emitter.onSuccess(queryNearPicItemId());
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    private static String goToDateMessage() {
        return "Error in go to date logic";
    }

    /**
     * A null results callback drops the found id without notice.
     */
    private static void acceptIfPresent(Callback<Long> results, Long id) throws Throwable {
        if (results != null) {
            results.accept(id);
        }
    }

    /**
     * The cause is not passed to the logger. failureAction is then called with null and must
     * itself be non-null.
     */
    private static void onGoToDateError(Callback failureAction, Throwable cause) throws Throwable {
        Logger.errorWith("AlveLinGoToDateController", AlveLinGoToDateController::goToDateFailureMessage);
        failureAction.accept(null);
    }

    private static String goToDateFailureMessage() {
        return "Error handling 'go to date' for pic of the day";
    }

    private void trackBackToDay() {
        AnalyticsManager.monitor.track(Event.PIC_OF_THE_DAY_BACK_TO_THE_DAY);
    }

    /**
     * This catch only sees exceptions thrown while tracking or subscribing. Lookup failures arrive
     * later, asynchronously, in onGoToDateError.
     */
    public void goToDate(Callback<Long> results, Callback failureAction) {
        try {
            trackBackToDay();
            goToItemNearPic(results, failureAction);
        } catch (Exception e) {
            Logger.errorWith("AlveLinGoToDateController", AlveLinGoToDateController::goToDateMessage);
        }
    }
}
