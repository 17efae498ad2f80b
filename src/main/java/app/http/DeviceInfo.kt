/*
 * Holds a device id and name as one immutable value with data-class equality.
 */
package app.http

data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
)
