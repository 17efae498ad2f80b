/*
 * Builds the MSISDN request URL from customization settings and appends the provider's MSISDN,
 * Base64-encoded, as a query parameter when one exists.
 */
package msisdn

import app.codec.Base642
import com.gallavio.client.customization.Customization

class MsisdnUrlBuilder(private val customization: Customization, private val msisdnProvider: MsisdnProvider) {

    private fun String.encodeBase64() = Base642.encode(toByteArray()).toString(Charsets.UTF_8)

    fun buildUrl(): String? {
        val requestUrl = customization.getMsisdnRequestUrl()
        val msisdn = msisdnProvider.getMsisdn()
        // A disabled feature or a blank URL gives null, and a blank MSISDN gives the bare URL; a
        // URL that already has "?" gets "&msisdn=", otherwise "?msisdn=".
        if (!customization.isMsisdnRequestEnabled() || requestUrl.isNullOrBlank()) return null

        if (msisdn.isNullOrBlank()) return requestUrl

        // Appending MSISDN base64 encoded.
        return when {
            requestUrl.contains("?") -> "$requestUrl&msisdn=${msisdn.encodeBase64()}"
            else -> "$requestUrl?msisdn=${msisdn.encodeBase64()}"
        }
    }
}
