/*
 * Worker that, on start, sets a boolean enabled property on its device when one was given, then
 * passes the device to notifyDevice, even when it is null.
 */
package app.media4;

import android.content.Context;

import com.altarel.IMP.device.Device;

public class DevicePropertySetup extends BaseWorker {

    private Device device;

    public DevicePropertySetup(Context context, Device d) {
        super(context);
        this.device = d;
    }

    @Override
    public void onStart() {
        if (device != null) {
            device.setProperty(Boolean.TRUE, "dev.prop.enabled");
        }
        notifyDevice(device);
    }
}
