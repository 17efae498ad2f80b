package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells the server which device calls: its id, and its name Base64-encoded; a value that is
 * missing is left out.
 */
public class DeviceInfoInterceptor implements Interceptor {

    private final String deviceId;
    private final String base64DeviceName;

    public DeviceInfoInterceptor(String deviceId, String base64DeviceName) {
        this.deviceId = deviceId;
        this.base64DeviceName = base64DeviceName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        if (deviceId != null) {
            builder.header("x-gallavio-device-id", deviceId);
        }
        if (base64DeviceName != null) {
            builder.header("x-gallavio-device-name", base64DeviceName);
        }
        return chain.proceed(builder.build());
    }
}
