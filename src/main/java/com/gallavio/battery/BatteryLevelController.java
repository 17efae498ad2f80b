/*
 * Tracks battery level and battery saver mode through one process-wide receiver registered for
 * both broadcasts, and exposes them as getters and Rx streams. The battery stream is seeded at
 * construction from the sticky battery broadcast and updated on each battery broadcast. The saver
 * stream keeps no value, so each subscription first reads PowerManager and then follows
 * broadcasts. Both streams drop repeated values.
 */
package com.gallavio.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.lang.ref.WeakReference;

public class BatteryLevelController extends BroadcastReceiver implements BatteryLevelControllerI {

    /**
     * Created by the first getInstance call and never replaced.
     */
    private static BatteryLevelController instance;

    private Subject<BatterySaverStatus> saverStatusSubject;
    private Subject<BatteryStatus> batteryStatusSubject;
    private WeakReference<Context> context;
    /**
     * Set only in onReceive, so getBatteryStatus returns UNKNOWN until the first battery broadcast
     * arrives, even though the stream already holds a value.
     */
    private BatteryLevelControllerI.BatteryStatus status = BatteryStatus.UNKNOWN;
    private final int lowThreshold;

    private BatteryLevelController(Context context,
                                   int lowThreshold) {
        // Both fields must be set before readBatteryStatus runs, because it reads the context and
        // statusFromIntent reads the threshold.
        this.context = new WeakReference<>(context);
        this.lowThreshold = lowThreshold;
        this.batteryStatusSubject = BehaviorSubject.createDefault(readBatteryStatus());
        this.saverStatusSubject = PublishSubject.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            context.registerReceiver(this, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        }
    }

    private int getLevelPercent(Intent intent) {
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Truncated percent: level 37 on scale 50 gives 74. A missing level (-1) on scale 100
        // gives -1, which counts as low.
        return (int) (level / (float)scale * 100f);
    }

    private BatteryStatus readBatteryStatus() {
        Context ctx = context.get();
        if (ctx == null) {
            Logger.errorWith("BatteryLevelController", BatteryLevelController::noContextMessage);
            return BatteryStatus.UNKNOWN;
        }
        Intent intent;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null receiver registers nothing and only returns the current sticky battery
            // broadcast. If there is none it returns null, which is then treated as OK.
            intent = ctx.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            intent = ctx.registerReceiver(null, filter);
        }
        if (intent != null) {
            return statusFromIntent(intent);
        } else {
            return BatteryStatus.OK;
        }
    }

    @NonNull
    private BatteryStatus statusFromIntent(Intent intent) {
        // Charging wins over level, so 5% while charging is CHARGING. Only the charging status
        // counts, so a full, plugged-in battery goes through the level check. The bound is
        // inclusive: with a threshold of 15, 15% is LOW.
        if (isCharging(intent)) {
            return BatteryStatus.CHARGING;
        } else {
            if (getLevelPercent(intent) <= lowThreshold) {
                return BatteryStatus.LOW;
            } else {
                return BatteryStatus.OK;
            }
        }
    }

    public static synchronized BatteryLevelController getInstance(Context context,
                                                                  int lowThreshold) {
        // Arguments of later calls are ignored; the first context and threshold stay for the life
        // of the process.
        if (instance == null) {
            instance = new BatteryLevelController(context, lowThreshold);
        }
        return instance;
    }

    private boolean isCharging(Intent intent) {
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    private static String noContextMessage() {
        return "context is null, can't get battery level";
    }

    @Override
    public Observable<BatterySaverStatus> observeSaverStatus() {
        // The subject keeps no value, so startWith reads the current mode at subscription.
        // distinctUntilChanged then drops the repeats that every broadcast of either action
        // pushes.
        return saverStatusSubject
                .startWith(Observable.fromCallable(this::getSaverStatus))
                .distinctUntilChanged();
    }

    @Override
    public Observable<BatteryStatus> observeBatteryStatus() {
        return batteryStatusSubject.distinctUntilChanged();
    }

    @Override
    public BatterySaverStatus getSaverStatus() {
        BatterySaverStatus status = BatterySaverStatus.OFF;
        Context ctx = context.get();
        if (ctx != null) {
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isPowerSaveMode()) {
                status = BatterySaverStatus.ON;
            }
        }
        return status;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return this.status;
    }

    /**
     * Both registered actions arrive here. Either one recomputes the saver status; only the
     * battery broadcast recomputes the battery status.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            this.status = statusFromIntent(intent);
            batteryStatusSubject.onNext(status);
        }
        saverStatusSubject.onNext(getSaverStatus());
    }
}
