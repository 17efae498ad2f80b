// Stand-in for the Swrve SDK's configuration object (not on Maven Central), under the name its
// caller imports (CustomApplication).
package swrve;

import com.swrve.sdk.SwrveNotificationConfig;
import com.swrve.sdk.config.SwrveStack;

public class SwrveSettings {

    private SwrveStack stack = SwrveStack.US;
    private SwrveNotificationConfig notificationConfig;

    public void setStack(SwrveStack stack) {
        this.stack = stack;
    }

    public void setNotificationConfig(SwrveNotificationConfig config) {
        this.notificationConfig = config;
    }
}
