package com.gallavio.signup

import java.util.regex.Pattern

/**
 * Utility class to extract 6-digit verification codes from SMS messages.
 */
class VerificationCodeParser {
    companion object {
        /**
         * Extracts the first 6-digit number from an SMS message.
         *
         * @param message The SMS message content.
         * @return The extracted 6-digit verification code or null if none is found.
         */
        fun extractVerificationCode(message: String): String? {
            // Finds the first six digits in a row anywhere, even inside a longer number: "code
            // 1234567" yields "123456".
            val pattern = Pattern.compile("(\\d{6})")
            val matcher = pattern.matcher(message)
            return if (matcher.find()) {
                matcher.group()
            } else {
                null
            }
        }
    }
}
