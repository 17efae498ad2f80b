package com.gallavio.network;

/**
 * Which connections the user allows transfers on: any, Wi-Fi only, or Wi-Fi only for large items.
 */
public enum NetworkConstraint {
    ANY,
    WIFI_ONLY,
    WIFI_ONLY_LARGE_ITEMS
}
