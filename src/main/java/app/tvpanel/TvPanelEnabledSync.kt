/*
 * Loads one user property from the profile repository and treats the panel as enabled when that
 * property exists, whatever its value. refresh stores the result under a fixed key, and
 * readEnabled reads that key later, falling back to false before any refresh.
 */
package app.tvpanel

import app.store.BaseStore
import com.gallavio.client.customization.Customization
import data.profile.ProfileRepository
import io.reactivex.rxjava3.core.Single

class TvPanelEnabledSync(
    private val profileClient: ProfileRepository,
    private val customization: Customization,
    private val store: BaseStore
) : TvEnabledUpdater {

    private fun loadTvEnabled(): Single<Boolean> = profileClient
        .getProperties(listOf(customization.tvPanelEnabledUserPropertyName))
        .map { properties ->
            properties.getProperty(customization.tvPanelEnabledUserPropertyName) != null
        }

    private fun storeEnabled(isEnabled: Boolean) {
        // This key must match the one readEnabled reads.
        store.put("tv_enabled_user_property", isEnabled)
    }

    override fun refresh(): Single<Boolean> {
        return loadTvEnabled().doOnSuccess(this::storeEnabled)
    }

    companion object {
        @JvmStatic
        fun readEnabled(store: BaseStore): Boolean =
            store.getOrDefault("tv_enabled_user_property", Boolean::class.java, false)
    }

}
