package com.gallavio.network;

/**
 * The device's current connection, as the transfer engine and the screens see it.
 */
public enum NetworkStatus {
    DISCONNECTED,
    CONNECTED_WIFI,
    CONNECTED_3G,
    CONNECTED_ROAMING
}
