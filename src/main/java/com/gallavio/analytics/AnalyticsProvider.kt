package com.gallavio.analytics

/**
 * The analytics services the app can report to, each switched on by its monitor_*_enabled flag.
 */
enum class AnalyticsProvider {
    Firebase,
    Swrve,
    AppsFlyer,
    Facebook
}
