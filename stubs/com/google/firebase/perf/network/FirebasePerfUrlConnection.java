// Stands in for Firebase Performance Monitoring's FirebasePerfUrlConnection (served by Maven
// Central but not wired in yet): no traces are recorded, the connection is handed back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
