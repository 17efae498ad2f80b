/*
 * Shows a storage permission prompt that blocks back navigation and switches among three states:
 * default, not granted and partially granted. Each state fills the same title, description and
 * button from localization keys, using legacy keys below Android 13. The default button requests
 * the pictures-and-videos group. onRequestPermissionsResult then re-checks access and either
 * finishes with RESULT_OK or re-renders as not granted or partial. The not-granted and partial
 * buttons open the app's system settings page and close this screen.
 */
package com.gallavio.android.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.OnBackPressedCallback
import analytics.AnalyticsManager
import app.ui.binding.PrePermissionBinding
import com.gallavio.analytics.constants.Event
import com.gallavio.android.AppInitializer
import com.gallavio.android.runtime.permissions.Permissions
import com.gallavio.ui.common.BasicFragmentActivity

class StoragePrePermissionScreen : BasicFragmentActivity() {

    private val localization by lazy {
        AppInitializer.getInstance().localization
    }
    /**
     * AppInitializer.getInstance() is read first and its value discarded. The lazy value is
     * AnalyticsManager.monitor.
     */
    private val analytics by lazy {
        AppInitializer.getInstance()
        AnalyticsManager.monitor
    }
    /**
     * Set in onCreate before any render call; rendering earlier would throw because the property
     * is still uninitialized.
     */
    private lateinit var binding: PrePermissionBinding

    /**
     * Targets this app's own details page via the "package:" URI; finishing without setResult
     * leaves the caller with the default cancelled result.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * setOnClickListener replaces the previous listener, so re-rendering after a permission result
     * swaps the button's action instead of adding a second one.
     */
    private fun bindContent(title: String, description: String, buttonLabel: String, buttonAction: () -> Unit) {
        binding.title.text = title
        binding.description.text = description
        binding.button.text = buttonLabel
        binding.button.setOnClickListener {
            buttonAction()
        }
    }

    /**
     * The button starts the permission request, whose outcome arrives in
     * onRequestPermissionsResult; the finally block records the shown event even if a string
     * lookup or binding throws.
     */
    private fun renderDefaultState() {
        try {
            val buttonAction: () -> Unit = {
                analytics.track(Event.PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK)
                Permissions.PermissionRequester.create(this).request(
                    // the whole "pictures and videos" group is requested at once
                    Permissions.PermissionGroup.PICTURES_AND_VIDEOS
                )
            }

            when {
                // TIRAMISU is API 33, so devices below it get the legacy wording while the button
                // action stays the same.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
                    bindContent(
                        title = localization.getString("storage_pre_permission_title_legacy"),
                        description = localization.getString("storage_pre_permission_description_legacy"),
                        buttonLabel = localization.getString("storage_pre_permission_button_legacy"),
                        buttonAction = buttonAction
                    )
                }

                else -> {
                    bindContent(
                        title = localization.getString("storage_pre_permission_title"),
                        description = localization.getString("storage_pre_permission_description"),
                        buttonLabel = localization.getString("storage_pre_permission_button"),
                        buttonAction = buttonAction)
                }
            }
        } finally {
            analytics.track(Event.PERMISSIONS_MAIN_DISCLAIMER_SHOWN)
        }
    }

    /**
     * Reached only from onRequestPermissionsResult when neither full nor user-selected access
     * exists; from here the user can only continue through Settings.
     */
    private fun renderNotGrantedState() {
        try {
            val buttonAction: () -> Unit = {
                openAppSettings()
            }

            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
                    bindContent(
                        title = localization.getString("storage_pre_permission_title_not_granted_legacy"),
                        description = localization.getString("storage_pre_permission_description_not_granted_legacy"),
                        buttonLabel = localization.getString("storage_pre_permission_button_not_granted_legacy"),
                        buttonAction = buttonAction
                    )
                }

                else -> {
                    bindContent(
                        title = localization.getString("storage_pre_permission_title_not_granted"),
                        description = localization.getString("storage_pre_permission_description_not_granted"),
                        buttonLabel = localization.getString("storage_pre_permission_button_not_granted"),
                        buttonAction = buttonAction
                    )
                }
            }
        } finally {
            analytics.track(Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN)
        }
    }

    /**
     * Used both at start-up and after a request result whenever only user-selected visual access
     * is held.
     */
    private fun renderPartialGrantedState() {
        try {
            val buttonAction: () -> Unit = {
                openAppSettings()
            }

            // No matter the Android version when this occurs the user must
            // grant permission from Settings
            bindContent(
                title = localization.getString("storage_pre_permission_title_partial"),
                description = localization.getString("storage_pre_permission_description_partial"),
                buttonLabel = localization.getString("storage_pre_permission_button_partial"),
                buttonAction = buttonAction
            )
        } finally {
            analytics.track(Event.PERMISSIONS_MAIN_WARN_PARTIAL_SHOWN)
        }
    }

    /**
     * Empty override, so back presses routed here do nothing; back presses through the dispatcher
     * are absorbed by BackPressBlocker.
     */
    override fun onBackPressed() {
        // Navigate back is forbidden here, just keey the screen open.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PrePermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // show the "partial" state if some permissions are already granted, else the default one
        if (Permissions.PermissionChecker.create(this).hasVisualUserSelectedAccess()) {
            renderPartialGrantedState()
        } else {
            renderDefaultState()
        }

        // Registered after setContentView; the callback is created enabled and is never disabled,
        // so it absorbs every dispatched back press.
        onBackPressedDispatcher.addCallback(BackPressBlocker())
    }

    private class BackPressBlocker: OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Navigate back is forbidden here, just keey the screen open.
        }
    }

    /**
     * Access is re-checked rather than read from grantResults; for example, if the user allows
     * only selected photos, full access is false but user-selected access is true, so the partial
     * state is shown.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When ALL the permissions are granted we can close this with a positive result
        if (Permissions.PermissionChecker.create(this).hasPicturesAndVideosAccess()) {
            analytics.track(Event.PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED)
            // RESULT_OK is the only result this screen sets; every other way out leaves the caller
            // with a cancelled result.
            setResult(RESULT_OK)
            finish()
        } else {
            // some permissions are still denied: offer the option to open settings
            if (Permissions.PermissionChecker.create(this).hasVisualUserSelectedAccess()) {
                renderPartialGrantedState()
            } else {
                renderNotGrantedState()
            }
        }
    }
}
