/*
 * Drives BatteryLevelController by handing intents straight to onReceive rather than broadcasting
 * them. A battery-changed intent with level 5 of scale 100, that is 5 percent, is expected to give
 * LOW. A later power-save change intent carries no level and must leave the status at LOW.
 */
package com.gallavio.battery;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import androidx.test.core.app.ApplicationProvider;

import com.gallavio.battery.BatteryLevelControllerI.BatteryStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BatteryLevelControllerTest {

    @Test
    public void batterySaverTurningOnKeepsALowBatteryLow() {
        Context app = ApplicationProvider.getApplicationContext();
        BatteryLevelController controller = BatteryLevelController.getInstance(app, 15);
        controller.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(BatteryStatus.LOW, controller.getBatteryStatus());

        controller.onReceive(app, new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals(BatteryStatus.LOW, controller.getBatteryStatus());
    }
}
