package app.display

import app.feature.FeatureRepository
import analytics.Analytics2
import app.sysinfo2.SystemInformationRepository
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Template-method notifier responsible for observing a given [UserFeature] and
 * emitting the related [AppInfoKey] analytic based on remote-config and
 * system-info flags.
 */
abstract class FeatureVisibilityNotifier(
    private val userFeatureRepository: FeatureRepository,
    private val systemInformationRepository: SystemInformationRepository,
    private val remoteConfig: RemoteConfig,
    private val monitor: Analytics2,
) {

    /** Which analytic to update once rules are met. */
    protected abstract fun getAppInfoKey(): AppInfoKey

    /** Which user feature we are watching. */
    protected abstract fun getUserFeature(): UserFeature

    /** Which remote-config flag gates this feature. */
    protected abstract fun getRemoteConfigKey(): RemoteConfigKey

    /** Extract the `is ..._enabled` value from [SystemInformation]. */
    protected abstract fun readSystemInformationFlag(systemInformation: SystemInformation): Boolean?

    private fun isRemoteEnabled(): Boolean = remoteConfig.getBoolean(getRemoteConfigKey().key)

    /** ---------- reactive helpers ------------- */

    private fun createRemoteEnabledStream(): Single<Boolean> =
        systemInformationRepository.get()
            .map { inf -> readSystemInformationFlag(inf) ?: false }

    /** Emits true when system information enables the feature but remote config does not. */
    private fun createFeatureDisabledStream(): Single<Boolean> =
        createRemoteEnabledStream()
            .map { remoteEnabled -> remoteEnabled && !isRemoteEnabled() }

    /** ---------- publishing helper ---------------------------------------- */
    private fun publishVisibility(value: AppInfoValue) =
        monitor.setAppInfo(getAppInfoKey(), value)

    /** Single public entry-point.  Will subscribe to user-feature changes and emit analytics. */
    fun startObserving(): Disposable =
        userFeatureRepository.observeFeature(getUserFeature())
            .flatMapSingle { feature ->
                when (feature.status) {
                    // Only ACTIVE, ACTIVATING and ACTIVATABLE can be visible. Any other status
                    // publishes HIDDEN without reading either flag.
                    Feature.Status.ACTIVE ->
                        Single.just(AppInfoValue.FEATURE_VISIBILITY_VISIBLE_AND_ACTIVATED)

                    // ACTIVE and ACTIVATING map straight to a value and never consult remote
                    // config or system information.
                    Feature.Status.ACTIVATING ->
                        Single.just(AppInfoValue.FEATURE_VISIBILITY_VISIBLE_AND_ACTIVATING)

                    // This is the only branch that reads the flags. It fetches system information
                    // again on every emission and reads remote config at that moment. If system
                    // info is true and remote config false, the value is HIDDEN. If system info is
                    // null or false, it is VISIBLE_TO_OPT_IN. A failing fetch errors the whole
                    // stream, RxUtils.logError logs it, and observation ends.
                    Feature.Status.ACTIVATABLE ->
                        createFeatureDisabledStream().map { VisibilityMapper.mapToVisibility(it) }

                    else ->
                        Single.just(AppInfoValue.FEATURE_VISIBILITY_HIDDEN)
                }
            }
            .distinctUntilChanged()
            .subscribe(::publishVisibility, RxUtils.logError)
}
