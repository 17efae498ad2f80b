/*
 * Is an OkHttp interceptor. When the feature flags report playback enabled, it logs a message,
 * refreshes the network status observer and refuses the call if the configuration's roaming saver
 * is 2. In every other case the request proceeds unchanged.
 */
package app.network

import app.dialog.FeatureFlags
import app.dialog.PlatformLocator
import app.network2.NetworkStatusObserver
import com.gallavio.client.configuration.Configuration
import com.gallavio.http.HttpConnectionForbiddenWhileRoamingException
import com.gallavio.util.AppLogger
import okhttp3.Interceptor
import okhttp3.Response

class RoamingInterceptor(
    private val configuration: Configuration,
    private val networkStatus: FeatureFlags,
    private val networkStatusObserver: NetworkStatusObserver,
) : Interceptor {

    /**
     * This convenience constructor fills the flags and observer from PlatformLocator and the
     * NetworkStatusObserver singleton. The primary constructor lets callers inject their own.
     */
    constructor(configuration: Configuration) : this(
        configuration,
        PlatformLocator.getFeatures(),
        NetworkStatusObserver.getInstance(),
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        if (networkStatus.isPlaybackEnabled) {
            AppLogger.debugWith(NETWORK_MONITOR_NAME) { roamingMessage() }
            networkStatusObserver.refresh()
            // roaming saver mode 2 forbids connections while roaming
            if (configuration.roamingSaver == 2)
                // The exception is thrown before chain.proceed, so no request goes out and the
                // caller receives it from the call.
                throw HttpConnectionForbiddenWhileRoamingException()
        }
        return chain.proceed(chain.request())
    }

    private fun roamingMessage(): String = "Connection is under roaming"

    companion object {
        private const val NETWORK_MONITOR_NAME = "NetworkInterceptor"
    }
}
