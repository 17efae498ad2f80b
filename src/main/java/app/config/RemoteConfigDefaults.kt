/*
 * Supplies the fallback values of the remote config interface from the app's own resources. Each
 * override passes one resource id to a private helper that reads a boolean, integer or string from
 * the current Resources of the stored context. Nothing is cached, so every call reads the resource
 * again and reflects the current configuration. Two numeric settings are stored as strings and
 * parsed into doubles.
 */
package app.config

import android.content.Context
import android.content.res.Resources
import com.ethiotelecom.androidsync.R
import com.gallavio.configuration.RemoteConfigValues

/**
 * Default remote config values, read from the app resources.
 */
class RemoteConfigDefaults(private val appContext: Context) : RemoteConfigValues {

    /**
     * Read from the context on each access instead of being captured once, so later calls pick up
     * a changed configuration or locale.
     */
    private val resources: Resources
        get() = appContext.resources

    /**
     * Resources.getBoolean throws Resources.NotFoundException for an id with no matching resource,
     * and the integer and string helpers below do the same.
     */
    private fun getBooleanResource(resId: Int): Boolean = resources.getBoolean(resId)

    private fun getIntegerResource(resId: Int): Int = resources.getInteger(resId)

    private fun getStringResource(resId: Int): String = resources.getString(resId)

    /**
     * The integer cap per background session is returned as stored, with no range check, so a zero
     * or negative resource value passes through unchanged.
     */
    override fun getAndroidSyveBexMaxTagsPerBgSession(): Int =
        getIntegerResource(R.integer.remote_config_default_android_client_tagging_max_tags_per_bg_session)

    /**
     * This is the raw integer from resources, and this class does no comparison with the installed
     * version code.
     */
    override fun getAndroidMinimumSupportedVersionCode(): Int =
        getIntegerResource(R.integer.remote_config_default_android_minimum_supported_version_code)

    override fun isPhotoScanEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_photo_scan_enabled)

    override fun isFaceRecognitionEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_face_recognition_enabled)

    override fun isTakePhotoEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_take_photo_enabled)

    // Falls back to 0.7 when the resource is not a valid number
    override fun getSmartBackupQuotaPercentage(): Double =
        getStringResource(R.string.remote_config_default_smart_backup_quota_percentage).toDoubleOrNull() ?: 0.7

    override fun getSyveBexConfidence(): Double =
        getStringResource(R.string.remote_config_default_client_tagging_confidence).toDouble()

    override fun isTaggingEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_tagging_enabled)

    override fun isTaggingAfterOptInDateOnly(): Boolean =
        getBooleanResource(R.bool.remote_config_default_tagging_after_opt_in_date_only)

    override fun shouldShowTerminateServiceButton(): Boolean =
        getBooleanResource(R.bool.remote_config_default_show_terminate_service_button)

    override fun isCustomFeatureReminderEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_custom_feature_reminder_enabled)

    override fun usePictureEditorJittAfterPromotionCard(): Boolean =
        getBooleanResource(R.bool.remote_config_default_use_picture_editor_jitt_after_promotion_card)

    override fun isAndroidSyveBexEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_android_client_tagging_enabled)

    override fun isAndroidClientFaceDetectionEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_android_client_face_detection_enabled)

    override fun isCertificateTransparencyEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_certificate_transparency_enabled)

    override fun isShareAppEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_share_app_enabled)

    override fun isBackupModeSelectionEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_backup_mode_selection_enabled)

    override fun isShareToTvEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_share_to_tv_enabled)

    /**
     * String settings are returned verbatim with no parsing or validation, and getString does not
     * return null, so callers always get a non-null value.
     */
    override fun getDynamicLinkUrlPrefix(): String =
        getStringResource(R.string.remote_config_default_dynamic_link_url_prefix)

    override fun getDynamicLinkIosAppStoreId(): String =
        getStringResource(R.string.remote_config_default_dynamic_link_ios_app_store_id)

    override fun getDynamicLinkIosBundleId(): String =
        getStringResource(R.string.remote_config_default_dynamic_link_ios_bundle_id)

    override fun getDefaultBackupMode(): String =
        getStringResource(R.string.remote_config_default_default_backup_mode)

    override fun isSignupPhoneAutofillEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_signup_phone_autofill_enabled)

    override fun getTerminateServiceContinueButtonUrl(): String =
        getStringResource(R.string.remote_config_default_terminate_service_continue_button_url)

    /**
     * The options arrive as one raw string, and any splitting or parsing of its content is left to
     * the caller of the interface.
     */
    override fun getTerminateServiceContinueButtonOptions(): String =
        getStringResource(R.string.remote_config_default_terminate_service_continue_button_options)

    override fun shouldTrackUserOnShareTheApp(): Boolean =
        getBooleanResource(R.bool.remote_config_default_track_user_on_share_the_app)

    override fun isBackupModeSelectionCardEnabled(): Boolean =
        getBooleanResource(R.bool.remote_config_default_backup_mode_selection_card_enabled)

    override fun shouldSkipWelcomeScreen(): Boolean =
        getBooleanResource(R.bool.remote_config_default_skip_welcome_screen)
}
