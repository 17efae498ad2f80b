/*
 * Checks that the parser returns the first six digits of a longer digit run ("1234567" gives
 * "123456") and returns null when the run has only five digits.
 */
package com.gallavio.signup

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VerificationCodeParserTest {
    @Test
    fun takesTheFirstSixDigitsOfAnSms() {
        assertEquals("123456", VerificationCodeParser.extractVerificationCode("Your code: 1234567, valid 10 min"))
        assertNull(VerificationCodeParser.extractVerificationCode("Your code: 12345"))
    }
}
