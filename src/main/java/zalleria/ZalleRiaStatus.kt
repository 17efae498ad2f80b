/*
 * Reports whether the feature is available and its initial delay in minutes.
 */
package zalleria

interface ZalleRiaStatus {
    val isAvailable: Boolean
    val initialDelayMinutes: Int
}
