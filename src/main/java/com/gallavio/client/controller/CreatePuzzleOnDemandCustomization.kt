/*
 * Decides whether puzzle creation is offered only on demand or also from the side menu, by
 * combining two boolean flags from remote configuration. Each flag is read on first access and
 * then cached for the object's lifetime. If a read throws, the exception is sent to Crashlytics
 * and logged, and the local customization value is used instead.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavio.configuration.RemoteConfig

class CreatePuzzleOnDemandCustomization(
    private val customization: Customization,
    private val remoteConfig: RemoteConfig
) {
    /**
     * Gates both public methods: when this is false, both return false whatever the side-menu flag
     * says.
     */
    private val createPuzzleEnabled: Boolean by lazy {
        runCatching { remoteConfig.getBoolean(RemoteConfigKey.CreatePuzzleEnabled.key) }
            .onFailure {
                FirebaseCrashlytics.getInstance().recordException(it)
                Logger.error("CreatePuzzleOnDemandCustomization", { "Failed to read remote configuration" }, it)
            }
            .getOrElse { customization.isCreatePuzzleEnabled() }
    }

    private val createPuzzleFromSideMenu: Boolean by lazy {
        runCatching { remoteConfig.getBoolean(RemoteConfigKey.CreatePuzzleFromSideMenu.key) }
            .onFailure {
                FirebaseCrashlytics.getInstance().recordException(it)
                Logger.error("CreatePuzzleOnDemandCustomization", { "Failed to read remote configuration" }, it)
            }
            .getOrElse { customization.isCreatePuzzleFromSideMenu() }
    }

    /**
     * Example: enabled true and side menu false gives true here and false from
     * isCreatePuzzleFromSideMenuEnabled, so at most one method returns true.
     */
    fun isCreatePuzzleOnDemandOnly(): Boolean = createPuzzleEnabled && !createPuzzleFromSideMenu

    fun isCreatePuzzleFromSideMenuEnabled(): Boolean = createPuzzleEnabled && createPuzzleFromSideMenu
}
