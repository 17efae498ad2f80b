// Stands in for Firebase Performance Monitoring's FirebasePerfOkHttpClient (served by Maven
// Central but not wired in yet): no traces are recorded, the call is executed as it is.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
