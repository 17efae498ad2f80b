/*
 * Names each remote configuration parameter with an enum constant whose key holds the exact string
 * stored remotely. The constant name and the key are independent: renaming a constant leaves its
 * key as is, while editing a key string makes the constant refer to a different remote parameter.
 */
package com.gallavio.configuration

enum class RemoteConfigKey(
    val key: String,
) {
    SignupPhoneAutofillEnabled("signup_phone_autofill_enabled"),
    SkipWelcomeScreen("skip_welcome_screen"),
    BackupModeSelectionEnabled("backup_mode_selection_enabled"),
    BackupModeSelectionCardEnabled("backup_mode_selection_card_enabled"),
    /**
     * The name and key differ here, as they also do for ShareApp and
     * BackupModeSelectionDefaultMode, so look parameters up by key.
     */
    ShowEditPictureJITTAfterCarousel("use_picture_editor_jitt_after_promotion_card"),
    TakePhotoEnabled("take_photo_enabled"),
    ShareApp("share_app_enabled"),
    DynamicLinkUrlPrefix("dynamic_link_url_prefix"),
    DynamicLinkIosBundleId("dynamic_link_ios_bundle_id"),
    DynamicLinkIosAppStoreId("dynamic_link_ios_app_store_id"),
    TrackUserOnShareTheApp("track_user_on_share_the_app"),
    CustomFeatureReminderEnabled("custom_feature_reminder_enabled"),
    CertificateTransparencyEnabled("certificate_transparency_enabled"),
    FaceRecognitionEnabled("face_recognition_enabled"),
    TaggingEnabled("tagging_enabled"),
    TaggingAfterOptInDateOnly("tagging_after_opt_in_date_only"),
    /**
     * Both SyveBex constants map to client_tagging keys, not to any key containing SyveBex.
     */
    SyveBexConfidence("client_tagging_confidence"),
    AndroidSyveBexEnabled("android_client_tagging_enabled"),
    AndroidSyveBexMaxTagsPerBgSession("android_client_tagging_max_tags_per_bg_session"),
    AndroidClientFaceDetectionEnabled("android_client_face_detection_enabled"),
    ShareToTvEnabled("share_to_tv_enabled"),
    BackupModeSelectionDefaultMode("default_backup_mode"),
    SmartBackupQuotaPercentage("smart_backup_quota_percentage"),
    ShowTerminateServiceButton("show_terminate_service_button"),
    TerminateServiceContinueButtonOptions("terminate_service_continue_button_options"),
    TerminateServiceContinueButtonUrl("terminate_service_continue_button_url"),
    AndroidMinimumSupportedVersionCode("android_minimum_supported_version_code"),
    PhotoScanEnabled("photo_scan_enabled"),
    /**
     * These last three constants have no matching accessor in RemoteConfigValues.
     */
    CreatePuzzleEnabled("create_puzzle_enabled"),
    CreatePuzzleFromSideMenu("create_puzzle_from_side_menu"),
    UseOnboardingFeatureOrientedAndroid("use_onboarding_feature_oriented_android"),
}
