package com.gallavio.battery;

import io.reactivex.rxjava3.core.Observable;

public interface BatteryLevelControllerI {

    /**
     * UNKNOWN covers the case where the status cannot be read.
     */
    enum BatteryStatus {
        OK,
        CHARGING, //everytime charging is plugged, even if within ok range
        LOW, //on change only
        UNKNOWN
    }

    /**
     * Only two states; when BatteryLevelController cannot read saver mode, it reports OFF.
     */
    enum BatterySaverStatus {
        ON,
        OFF
    }

    Observable<BatterySaverStatus> observeSaverStatus();

    Observable<BatteryStatus> observeBatteryStatus();

    BatterySaverStatus getSaverStatus();

    BatteryStatus getBatteryStatus();
}
