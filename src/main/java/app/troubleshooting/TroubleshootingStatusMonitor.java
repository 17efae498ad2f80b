package app.troubleshooting;

import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingStatus;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import app.factory.ServiceProvider;

/*
 * Produces the troubleshooting status (AUTO_IMPORT or BATTERY_SAVER issues) by combining
 * the battery saver status, the UI readiness and the last closed trouble, filtered by the
 * configuration state.
 */
public class TroubleshootingStatusMonitor {
    /**
     * Created lazily under the class lock in getInstance, so every caller shares the same
     * subjects.
     */
    private static TroubleshootingStatusMonitor instance;
    private final Subject<Boolean> uiVisibleSubject;
    private final Subject<TroubleShootingStatus> statusSubject;

    private TroubleshootingStatusMonitor() {
        // Starting at false lets combineLatest emit before markUiVisible is called. Until then, a
        // battery saver that is OFF maps to ALL_RIGHT.
        this.uiVisibleSubject = BehaviorSubject.createDefault(Boolean.FALSE);
        this.statusSubject = PublishSubject.create();
    }

    // Emits whether the UI is ready to display the trouble.
    private Observable<Boolean> uiVisibleStream() {
        return uiVisibleSubject;
    }

    private Observable<BatteryLevelControllerI.BatterySaverStatus> batterySaverStream() {
        // Each subscription to observeStatus gets its own battery level source.
        return ServiceProvider.createBatteryLevel().observeSaverStatus();
    }

    public static synchronized TroubleshootingStatusMonitor getInstance() {
        if (instance == null) {
            instance = new TroubleshootingStatusMonitor();
        }
        return instance;
    }

    /**
     * The status is not used. Every trouble depends on the automatic import setting alone.
     */
    private boolean isTroubleEnabled(TroubleShootingStatus status) {
        return Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
    }

    /**
     * Checks if the trouble is currently closed.
     * @param status The trouble status to check.
     * @return true if the trouble is closed; false otherwise.
     */
    private boolean isTroubleClosed(TroubleShootingStatus status) {
        return Controller.getInstance().getConfiguration()
                .getBooleanValue(String.format("CONF_KEY_TROUBLE_CLOSED_%s", status.toString()), false);
    }

    private boolean isTroubleOpen(TroubleShootingStatus status) {
        return !isTroubleClosed(status);
    }

    private boolean isNotConfigured(TroubleShootingStatus status) {
        return !Controller.getInstance().getConfiguration().isCredCheckPending();
    }

    private void emitStatus(TroubleShootingStatus status) {
        this.statusSubject.onNext(status);
    }

    private Observable<TroubleShootingStatus> statusStreamWithDefault() {
        return this.statusSubject.startWithItem(TroubleShootingStatus.ALL_RIGHT);
    }

    /**
     * Example: battery ON with last closed status BATTERY_SAVER_TROUBLE gives ALL_RIGHT. Battery
     * OFF with the UI visible and last closed ALL_RIGHT gives AUTO_IMPORT_TROUBLE.
     */
    private TroubleShootingStatus computeStatus(BatteryLevelControllerI.BatterySaverStatus batteryStatus, Boolean uiVisible, TroubleShootingStatus lastStatus) {
        TroubleShootingStatus newStatus;
        switch (batteryStatus) {
            case ON: {
                newStatus = TroubleShootingStatus.BATTERY_SAVER_TROUBLE;
                break;
            }
            case OFF : {
                newStatus = uiVisible
                        ?  TroubleShootingStatus.AUTO_IMPORT_TROUBLE
                        : TroubleShootingStatus.ALL_RIGHT;
                break;
            }
            default: {
                newStatus = TroubleShootingStatus.ALL_RIGHT;
            }
        }

        // A trouble equal to the last emitted (closed) status is reported as ALL_RIGHT.
        return newStatus.equals(TroubleShootingStatus.ALL_RIGHT)
                ? newStatus
                : (lastStatus.equals(newStatus) ? TroubleShootingStatus.ALL_RIGHT : newStatus);
    }

    /**
     * The flag is stored before the emission, so the isTroubleOpen filter already sees the trouble
     * as closed when computeStatus runs again.
     */
    public void closeTrouble(TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.putBoolean(String.format("CONF_KEY_TROUBLE_CLOSED_%s", status.toString()), true);
        configuration.notifyChanged();
        emitStatus(status);
    }

    // This stream emits the trouble that has to be considered as the current one.
    // Emissions are triggered by three sources:
    // 1. batterySaverStream - the battery saver status
    // 2. The boolean of "UI is ready to display the trouble"
    // 3. The last closed trouble, starting with ALL_RIGHT
    public Observable<TroubleShootingStatus> observeStatus() {
        // combineLatest emits nothing until each of the three sources has emitted once.
        // startWithItem and the BehaviorSubject cover two of them, so the battery source decides
        // when the first status appears.
        return Observable.combineLatest(
                this.batterySaverStream(),
                this.uiVisibleStream(),
                this.statusStreamWithDefault(),
                this::computeStatus
            )
                // no credential check is pending
                .filter(this::isNotConfigured)
                // automatic import is enabled
                .filter(this::isTroubleEnabled)
                // the current signaled trouble is open (not closed)
                .filter(this::isTroubleOpen);
    }

    // marks that we are ready to display the trouble
    public void markUiVisible() {
        this.uiVisibleSubject.onNext(true);
    }
}
