/*
 * Offers Google Play in-app updates, either a blocking immediate update that remote configuration
 * forces when the installed version code is below a minimum, or an optional flexible update gated
 * by staleness and a cancel cooldown. check() fetches the update info and tries the immediate path
 * first; only when that returns false does it try the flexible path. Each path registers an
 * install-state listener on the shared AppUpdateManager before starting the Play flow. The hosting
 * activity must forward results to onActivityResult, which pairs request code 1 with flexible and
 * 2 with immediate. A persisted cancel timestamp in the store links a flexible cancel to the later
 * silence checks.
 */
package com.gallavio.android

import android.app.Activity
import app.factory.ServiceProvider
import app.store.BaseStore
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalError
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
import io.reactivex.rxjava3.functions.Consumer as Callback
import java.util.concurrent.TimeUnit

/**
 * Holds the activity for the Play flows and version lookups, and the store for the persisted
 * cancel timestamp.
 */
class InAppUpdate(private val activity: Activity,
                  private val store: BaseStore)
{

    /**
     * Created on first use and then reused, so listeners registered and later unregistered in
     * triggerFlexibleUpdate, triggerImmediateUpdate and onActivityResult all act on the same
     * manager instance.
     */
    private val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(activity.applicationContext)
    }

    private val remoteConfig: RemoteConfig by lazy {
        ServiceProvider.createRemoteConfiguration(activity.applicationContext)
    }

    /**
     * Flexible listener currently registered, kept so it can be unregistered when a new flexible
     * flow starts or the user cancels; null when none is pending.
     */
    private var flexibleUpdateListener: InstallStateUpdatedListener? = null

    companion object {
        private const val TAG = "InAppUpdate"

        /**
         * Staleness days an update must reach before a flexible update is offered
         */
        private const val DAYS_FOR_FLEXIBLE_UPDATE = 7

        /**
         * Days without flexible update prompts after the user cancelled one
         */
        private const val DAYS_FOR_BLOCKING_UPDATE = 14

        /**
         * Store key for the epoch-millisecond time of the last flexible cancel; 0 or absent means
         * no cancel is recorded.
         */
        private const val STORE_KEY_LAST_UPGRADE_CANCELLED_TIMESTAMP = "STORE_KEY_LAST_UPGRADE_CANCELLED_TIMESTAMP"

        /**
         * Factory that takes the store from ServiceProvider, so callers supply only the activity.
         */
        @JvmStatic
        fun create(activity: Activity): InAppUpdate {
            val store = ServiceProvider.getStore()
            return InAppUpdate(activity, store)
        }
    }

    /**
     * Returns the same AppUpdateInfo task the manager produced; the update decision runs in its
     * success listener, and nothing happens when the availability is not UPDATE_AVAILABLE or the
     * task fails.
     */
    fun check(): Task<AppUpdateInfo> {
        val appUpdateInfo = appUpdateManager.appUpdateInfo

        return appUpdateInfo.addOnSuccessListener {
            if (it.updateAvailability() == UPDATE_AVAILABLE) {
                Logger.info(TAG) { "App update available (version code=${it.availableVersionCode()})" }

                // Try immediate update first
                var immediateUpdateTriggered = triggerImmediateUpdate(it)

                // False covers both "immediate not required or not allowed" and "immediate start
                // threw", so a failed immediate start still falls back to offering a flexible
                // update.
                if (!immediateUpdateTriggered) {
                    // If no immediate update has been triggered, try flexible update
                    triggerFlexibleUpdate(it)
                }
            }
        }
    }

    /**
     * All three gates must pass: Play allows FLEXIBLE, the update is at least
     * DAYS_FOR_FLEXIBLE_UPDATE days stale, and no cancel happened within DAYS_FOR_BLOCKING_UPDATE
     * days.
     */
    private fun triggerFlexibleUpdate(appUpdateInfo: AppUpdateInfo) {
        if (appUpdateInfo.isUpdateTypeAllowed(FLEXIBLE) &&
            !isInitialSilentPeriod(appUpdateInfo) &&
            !isSilentPeriodAfterCancel()
        ) {
            Logger.info(TAG) { "App eligible for flexible update" }
            val installStateUpdatedListener = object : InstallStateUpdatedListener {
                override fun onStateUpdate(state: InstallState) {
                    if (state.installStatus() == 11) { // InstallStatus.DOWNLOADED
                        Logger.info(TAG) { "App download completed" }
                        appUpdateManager.completeUpdate()

                        // Resets the cancel timestamp to 0 once a download finishes, so
                        // isSilentPeriodAfterCancel returns false for any later flexible offer.
                        setLastCancelledTimestamp(0)

                    } else if (state.installStatus() == 4) { // InstallStatus.INSTALLED
                        Logger.info(TAG) { "App install completed" }
                        appUpdateManager.unregisterListener(this)
                    } else if (state.installStatus() == 5) { // InstallStatus.FAILED
                        Logger.errorWith(TAG) { "App install failed " + state.installErrorCode() }
                        appUpdateManager.unregisterListener(this)
                    }
                }
            }
            try {
                // Unregisters any listener from an earlier flexible flow before replacing it, so
                // at most one flexible listener tracked by the field stays registered.
                flexibleUpdateListener?.let { appUpdateManager.unregisterListener(it) }
                flexibleUpdateListener = installStateUpdatedListener
                appUpdateManager.registerListener(installStateUpdatedListener)
                // Request code 1 marks the flexible flow; onActivityResult relies on it to start
                // the cancel cooldown.
                @Suppress("DEPRECATION")
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, FLEXIBLE, activity, 1)
            } catch (e: Exception) {
                // Undoes the registration when the flow cannot start, so a listener is not left
                // attached for a flow that never began.
                appUpdateManager.unregisterListener(installStateUpdatedListener)
                flexibleUpdateListener = null
                Logger.errorWithCause(TAG, { "Failed to trigger flexible update" }, e)
                NonFatalError.create(TAG, "Flexible update").recordException(e)
            }
        }
    }

    /**
     * Returns false if eligible for immediate update but failed when triggering update
     */
    private fun triggerImmediateUpdate(appUpdateInfo: AppUpdateInfo): Boolean {
        // Both conditions are needed: remote configuration must demand the update and Play must
        // allow IMMEDIATE; otherwise false returns and check() tries the flexible path.
        if (!isImmediateUpdateRequired(appUpdateInfo) ||
            !appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)
        ) {
            return false
        }

        Logger.info(TAG) { "App eligible for immediate update" }
        var updateTriggered = false
        val installStateUpdatedListener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                if (state.installStatus() == 11) {
                    Logger.info(TAG) { "App download completed" }
                    appUpdateManager.completeUpdate()
                } else if (state.installStatus() == 4) {
                    Logger.info(TAG) { "App install completed" }
                    appUpdateManager.unregisterListener(this)
                } else if (state.installStatus() == 5) {
                    Logger.errorWith(TAG) { "App install failed " + state.installErrorCode() }
                    appUpdateManager.unregisterListener(this)
                }
            }
        }
        try {
            appUpdateManager.registerListener(installStateUpdatedListener)
            // Request code 2 marks the immediate flow; onActivityResult closes the activity when
            // it is cancelled.
            @Suppress("DEPRECATION")
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, IMMEDIATE, activity, 2)
            // Set only when the flow start did not throw, so the return value reflects whether the
            // flow was launched, not whether the user accepted it.
            updateTriggered = true
        } catch (e: Exception) {
            appUpdateManager.unregisterListener(installStateUpdatedListener)
            Logger.errorWithCause(TAG, { "Failed to trigger immediate update" }, e)
            NonFatalError.create(TAG, "Immediate update").recordException(e)
        }

        return updateTriggered
    }

    /**
     * Returns true when the remote configuration requires a newer version than this build
     * and such a version is available.
     */
    private fun isImmediateUpdateRequired(appUpdateInfo: AppUpdateInfo): Boolean {
        // Example: installed code 100, remote minimum 105. An available code of 106 returns true;
        // an available code of 104 returns false because the offered version would still be below
        // the minimum.
        val minVersionCode = getMinimumSupportedVersionCode()

        @Suppress("DEPRECATION")
        val currentVersionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode

        var updated = false
        // With a minimum at or below the installed version code this block is skipped and the result is always false.
        if (currentVersionCode < minVersionCode) {
            Logger.info(TAG) { "App requires immediate update" }
            updated = appUpdateInfo.availableVersionCode() >= minVersionCode
            Logger.info(TAG) { "Updated version for immediate update available: $updated" }
        }
        Logger.info(TAG) { "Immediate update required from remote config: $updated" }

        return updated
    }

    /**
     * Returns true while the update is staler than DAYS_FOR_FLEXIBLE_UPDATE days is not yet reached
     */
    private fun isInitialSilentPeriod(appUpdateInfo: AppUpdateInfo): Boolean {
        // A null staleness is treated as 0 days, which is below 7, so an update with unknown
        // staleness counts as still in the initial silent period; at 7 days or more the period
        // ends.
        val stalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: 0
        val initialSilentPeriod = stalenessDays < DAYS_FOR_FLEXIBLE_UPDATE
        Logger.info(TAG) { "Is initial silent period: $initialSilentPeriod" }
        return initialSilentPeriod
    }

    /**
     * Returns true within DAYS_FOR_BLOCKING_UPDATE days of the user cancelling a flexible update
     */
    private fun isSilentPeriodAfterCancel(): Boolean {
        // Missing entries default to 0, which the check below treats as "never cancelled".
        val lastUpdateTimestamp = store.getOrDefault(
            STORE_KEY_LAST_UPGRADE_CANCELLED_TIMESTAMP,
            Long::class.java,
            0
        ).toLong()

        // Check if we're in a silent period until some days have passed
        val silentPeriodAfterCancel =
            lastUpdateTimestamp > 0 && getCurrentTime() < lastUpdateTimestamp + TimeUnit.DAYS.toMillis(
                DAYS_FOR_BLOCKING_UPDATE.toLong()
            )

        Logger.info(TAG) { "Is silent period after cancelled update: $silentPeriodAfterCancel" }

        return silentPeriodAfterCancel
    }

    private fun getMinimumSupportedVersionCode(): Int {
        // Reads a long from remote configuration and narrows it to Int for comparison with the
        // package version code.
        val minSupportedVersionCode = remoteConfig.getLong(
            RemoteConfigKey.AndroidMinimumSupportedVersionCode.key
        ).toInt()
        Logger.info(TAG) { "Minimum supported version code from remote config: $minSupportedVersionCode" }
        return minSupportedVersionCode
    }

    /**
     * Builds a diagnostic summary of the same checks check() uses and passes it to the callback as
     * one string with <br> separators, only after the info task succeeds; it triggers no update
     * flow.
     */
    fun getUpdateInfo(result: Callback<String>) {
        val appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        val appUpdateInfo = appUpdateManager.appUpdateInfo

        appUpdateInfo.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            val updateAvailable = appUpdateInfo.updateAvailability() == UPDATE_AVAILABLE
            val flexibleUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(FLEXIBLE)
            val immediateUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)
            val immediateUpdateRequired = isImmediateUpdateRequired(appUpdateInfo)
            val stalenessDays = appUpdateInfo.clientVersionStalenessDays()
            val isSilentPeriod = isSilentPeriodAfterCancel()
            val cancelledTimeStamp = getLastCancelledTimestamp()
            // Whole days since the last cancel, rounded down, so a cancel 36 hours ago gives 1; it
            // is null and prints as "null" when no cancel is stored.
            val daysSinceCancelled =
                if (cancelledTimeStamp > 0) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - cancelledTimeStamp) else null

            result.accept(
                "Update available: $updateAvailable" +
                        "<br>Flexible update allowed: $flexibleUpdateAllowed" +
                        "<br>Immediate update allowed: $immediateUpdateAllowed" +
                        "<br>Immediate update required from remote config: $immediateUpdateRequired" +
                        "<br>Staleness days: $stalenessDays" +
                        "<br>Silent period after cancelled update: $isSilentPeriod" +
                        "<br>Days since last cancelled: $daysSinceCancelled"
            )
        }
    }

    /**
     * Must be called by the hosting activity with its results; only RESULT_CANCELED is handled,
     * and other result codes or unknown request codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 1) {
                Logger.info(TAG) { "User cancelled flexible update" }
                flexibleUpdateListener?.let { appUpdateManager.unregisterListener(it) }
                flexibleUpdateListener = null
                // Starts the DAYS_FOR_BLOCKING_UPDATE cooldown checked by
                // isSilentPeriodAfterCancel.
                setLastCancelledTimestamp(getCurrentTime())
            } else if (requestCode == 2) {
                Logger.info(TAG) { "User cancelled immediate update" }
                // Declining an immediate update closes the activity.
                activity.finish()
            }
        }
    }

    private fun getCurrentTime(): Long {
        return System.currentTimeMillis()
    }

    private fun setLastCancelledTimestamp(timestamp: Long) {
        store.put(STORE_KEY_LAST_UPGRADE_CANCELLED_TIMESTAMP, timestamp)
    }
    private fun getLastCancelledTimestamp(): Long {
        return store.getOrDefault(
            STORE_KEY_LAST_UPGRADE_CANCELLED_TIMESTAMP,
            Long::class.java,
            0
        ).toLong()
    }
}
