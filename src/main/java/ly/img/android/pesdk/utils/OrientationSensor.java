// Stands in for the IMG.LY PhotoEditor SDK's OrientationSensor (not served), under the names its callers use: follows
// how the device is held and tells its listeners the angle at which views stay upright.
package ly.img.android.pesdk.utils;

import android.view.OrientationEventListener;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.AppContext;

public class OrientationSensor {

    /** How the device is held, with the rotation (degrees) that keeps a view upright. */
    public enum ScreenOrientation {
        PORTRAIT(0), LANDSCAPE(270), REVERSED_PORTRAIT(180), REVERSED_LANDSCAPE(90);

        private final int rotation;

        ScreenOrientation(int rotation) {
            this.rotation = rotation;
        }

        public int getRotation() {
            return rotation;
        }

        /** The orientation nearest to the device's angle (degrees clockwise from upright). */
        static ScreenOrientation fromDegrees(int degrees) {
            int quarter = ((degrees + 45) / 90) % 4;
            switch (quarter) {
                case 1:
                    return LANDSCAPE;
                case 2:
                    return REVERSED_PORTRAIT;
                case 3:
                    return REVERSED_LANDSCAPE;
                default:
                    return PORTRAIT;
            }
        }
    }

    /** Told when the device is turned to another orientation. */
    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation orientation);
    }

    private static OrientationSensor instance;
    private static ScreenOrientation current = ScreenOrientation.PORTRAIT;

    private final CopyOnWriteArrayList<OrientationListener> listeners = new CopyOnWriteArrayList<>();
    private final OrientationEventListener eventListener;

    private OrientationSensor() {
        eventListener = new OrientationEventListener(AppContext.getAppContext()) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) return;
                ScreenOrientation orientation = ScreenOrientation.fromDegrees(degrees);
                if (orientation != current) {
                    current = orientation;
                    for (OrientationListener listener : listeners) listener.onOrientationChange(orientation);
                }
            }
        };
    }

    /** The sensor. */
    public static synchronized OrientationSensor getInstance() {
        if (instance == null) instance = new OrientationSensor();
        return instance;
    }

    /** The orientation the device is held in now. */
    public static ScreenOrientation getScreenOrientation() {
        return current;
    }

    /** Adds a listener; the sensor runs while it has listeners. */
    public void addListener(@NonNull OrientationListener listener) {
        if (listeners.addIfAbsent(listener) && listeners.size() == 1 && eventListener.canDetectOrientation()) {
            eventListener.enable();
        }
    }

    /** Removes a listener. */
    public void removeListener(@NonNull OrientationListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) eventListener.disable();
    }
}
