/*
 * Answers the share-app questions for the terminate service from remote config values, reading
 * them fresh on every property access rather than caching them.
 */
package com.gallavio.client.controller

import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey

/**
 * The terminate service is internally treated as "Share App" feature, check [ShareAppFeature]
 * for more details.
 */
class RemoteTerminateServiceConfig(private val remoteConfig: RemoteConfig): ShareAppFeature {
    private val NONE = "none"
    private val URL = "url"

    override val shareAppUrl: String
        get() = remoteConfig.getString(RemoteConfigKey.TerminateServiceContinueButtonUrl.key)

    override val isShareAppVisible: Boolean
        get() = remoteConfig.getBoolean(RemoteConfigKey.ShowTerminateServiceButton.key)

    /**
     * Only the options value url, in any letter case, makes the button shareable.
     */
    override val isShareAppShareable: Boolean
        get() = remoteConfig.getString(RemoteConfigKey.TerminateServiceContinueButtonOptions.key).equals(URL, true)

    /**
     * Anything but none counts as trackable, so url or an unrecognized value such as other is
     * trackable, while None is not.
     */
    override val isShareAppTrackable: Boolean
        get() = !remoteConfig.getString(RemoteConfigKey.TerminateServiceContinueButtonOptions.key).equals(NONE, true)
}
