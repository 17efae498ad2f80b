package app.display

import app.feature.FeatureRepository
import analytics.Analytics2
import app.sysinfo2.SystemInformationRepository
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.systeminformation.model.SystemInformation

/**
 * Observes the `SCENES` user-feature (the “theme” feature)
 * and emits the appropriate `THEME_VISIBILITY_FOR_USER` analytic based on
 * `TaggingEnabled` remote-config and the client-tagging-enabled flag inside
 * [SystemInformation].
 */
class ThemeVisibilityNotifier(
    userFeatureRepository: FeatureRepository,
    systemInformationRepository: SystemInformationRepository,
    remoteConfig: RemoteConfig,
    monitor: Analytics2,
) : FeatureVisibilityNotifier(
    userFeatureRepository,
    systemInformationRepository,
    remoteConfig,
    monitor
) {

    /**
     * This is the analytic key under which every theme visibility value is published.
     */
    override fun getAppInfoKey(): AppInfoKey =
        AppInfoKey.THEME_VISIBILITY_FOR_USER

    /**
     * Status changes of SCENES drive every emission of this notifier.
     */
    override fun getUserFeature(): UserFeature =
        UserFeature.SCENES

    /**
     * For an ACTIVATABLE theme, this key being false hides it only when syveBexEnabled is
     * true.
     */
    override fun getRemoteConfigKey(): RemoteConfigKey =
        RemoteConfigKey.TaggingEnabled

    /** Maps `SystemInformation.getSyveBexEnabled()` to the “remote flag”. */
    override fun readSystemInformationFlag(systemInformation: SystemInformation): Boolean? =
        systemInformation.syveBexEnabled
}
