// Stand-in for the Swrve SDK's identify listener (not on Maven Central), under its callers' name.
package com.swrve.sdk;

public interface a1_2 {

    void a(String deviceId, String userId);

    void onError(int code, String message);
}
