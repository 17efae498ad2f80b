/*
 * Declares one typed accessor per remote key: 28 accessors covering every RemoteConfigKey constant
 * except CreatePuzzleEnabled, CreatePuzzleFromSideMenu and UseOnboardingFeatureOrientedAndroid.
 * Accessor names follow the keys loosely rather than exactly.
 */
package com.gallavio.configuration

/**
 * Local defaults for the remote configuration keys (implemented by app.config.RemoteConfigDefaults
 * from resources). The counts are Int, while RemoteConfig.getLong returns Long.
 */
interface RemoteConfigValues {
    fun getAndroidSyveBexMaxTagsPerBgSession(): Int
    fun getAndroidMinimumSupportedVersionCode(): Int
    fun isPhotoScanEnabled(): Boolean
    fun isFaceRecognitionEnabled(): Boolean
    fun isTakePhotoEnabled(): Boolean
    fun getSmartBackupQuotaPercentage(): Double
    fun getSyveBexConfidence(): Double
    fun isTaggingEnabled(): Boolean
    fun isTaggingAfterOptInDateOnly(): Boolean
    fun shouldShowTerminateServiceButton(): Boolean
    fun isCustomFeatureReminderEnabled(): Boolean
    /**
     * Pairs with ShowEditPictureJITTAfterCarousel, whose key is
     * use_picture_editor_jitt_after_promotion_card.
     */
    fun usePictureEditorJittAfterPromotionCard(): Boolean
    fun isAndroidSyveBexEnabled(): Boolean
    fun isAndroidClientFaceDetectionEnabled(): Boolean
    fun isCertificateTransparencyEnabled(): Boolean
    fun isShareAppEnabled(): Boolean
    fun isBackupModeSelectionEnabled(): Boolean
    fun isShareToTvEnabled(): Boolean
    fun getDynamicLinkUrlPrefix(): String
    fun getDynamicLinkIosAppStoreId(): String
    fun getDynamicLinkIosBundleId(): String
    /**
     * Pairs with BackupModeSelectionDefaultMode, whose key is default_backup_mode.
     */
    fun getDefaultBackupMode(): String
    fun isSignupPhoneAutofillEnabled(): Boolean
    fun getTerminateServiceContinueButtonUrl(): String
    /**
     * Typed as a String, so any structure inside the value has to be parsed by the caller.
     */
    fun getTerminateServiceContinueButtonOptions(): String
    fun shouldTrackUserOnShareTheApp(): Boolean
    fun isBackupModeSelectionCardEnabled(): Boolean
    fun shouldSkipWelcomeScreen(): Boolean
}
