/*
 * Supplies a MessageResolver taken from ServiceProvider.getSettings on every call.
 */
package com.gallavio.folders.ui

import app.localization.MessageResolver
import app.factory.ServiceProvider

object LocalizationProvider : () -> MessageResolver {

    override fun invoke(): MessageResolver {
        return ServiceProvider.getSettings()
    }

}
