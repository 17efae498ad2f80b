/*
 * Supplies the Customization returned by ServiceProvider.getCustomization, looked up again on
 * every call.
 */
package com.gallavio.folders.ui

import com.gallavio.client.customization.Customization
import app.factory.ServiceProvider

object CustomizationProvider : () -> Customization {

    override fun invoke(): Customization {
        return ServiceProvider.getCustomization()
    }

}
