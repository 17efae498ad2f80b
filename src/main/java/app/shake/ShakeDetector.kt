/*
 * Turns sensor readings into shake callbacks. Each event's three axis values are divided by
 * standard gravity and combined into one g-force magnitude, and the registered ShakeCallback is
 * notified above the threshold. Each entry point returns early once CrashShield reports this
 * detector as crashed. Any Throwable goes to CrashShield.recordCrash instead of propagating.
 */
package app.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.crash.CrashShield

class ShakeDetector : SensorEventListener {
    private var listener: ShakeCallback? = null

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (CrashShield.isCrashed(this)) return
        try {
        } catch (e: Throwable) {
            CrashShield.recordCrash(e, this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (CrashShield.isCrashed(this)) return
        try {
            listener?.let {
                val x = (event.values[0] / SensorManager.GRAVITY_EARTH).toDouble()
                val y = (event.values[1] / SensorManager.GRAVITY_EARTH).toDouble()
                val z = (event.values[2] / SensorManager.GRAVITY_EARTH).toDouble()
                // A device lying still reads about (0, 0, 9.81), which gives roughly 1.0 g, well
                // under the threshold.
                val gForce = Math.sqrt(x * x + y * y + z * z)
                // A shake is reported above 2.3 g
                if (gForce > 2.3) {
                    it.onShake()
                }
            }
        } catch (e: Throwable) {
            CrashShield.recordCrash(e, this)
        }
    }

    /**
     * Passing null stops shake reports, because onSensorChanged does nothing when no listener is
     * set.
     */
    fun setListener(listener: ShakeCallback?) {
        if (CrashShield.isCrashed(this)) return
        try {
            this.listener = listener
        } catch (e: Throwable) {
            CrashShield.recordCrash(e, this)
        }
    }

    interface ShakeCallback {
        fun onShake()
    }
}
