/*
 * Wraps a Customization and returns its string value, or null when that value is null, empty or
 * whitespace-only.
 */
package app.customization

import com.gallavio.client.customization.Customization

class CustomizationValue(private val customization: Customization) {

    fun getNonBlankValue(): String? {
        val value = customization.getStringValue()

        return if (value.isNullOrBlank()) {
            null
        } else {
            value
        }
    }

    companion object

}
