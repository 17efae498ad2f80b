package com.gallavio.signup

/**
 * Signup validation modes, each identified by its [mode] value.
 * If a value is unknown, [fromMode] returns [getDefault], which is [None].
 */
enum class SignupValidationMode(val mode: String) {
    None(""),
    Captcha("captcha"),
    Sms("sms"),
    /**
     * Each mode matches only its own full string; the combined value is not split into its parts.
     */
    CaptchaSms("captcha_sms");

    /**
     * fromMode compares exactly and case-sensitively; any unmatched string gives None instead of
     * an error.
     */
    companion object {
        /**
         * Default value used when there is no matching mode.
         */
        fun getDefault(): SignupValidationMode = None

        /**
         * Returns the [SignupValidationMode] for the given value, or [getDefault] if not found.
         */
        fun fromMode(mode: String): SignupValidationMode =
            values().firstOrNull { it.mode == mode } ?: getDefault()
    }
}
