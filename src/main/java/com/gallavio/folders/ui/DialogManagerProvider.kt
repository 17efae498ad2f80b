/*
 * Supplies a DialogHelper taken from ServiceProvider.getNetworkStack on every call.
 */
package com.gallavio.folders.ui

import app.factory.ServiceProvider
import app.dialog.DialogHelper

object DialogManagerProvider : () -> DialogHelper {

    override fun invoke(): DialogHelper {
        return ServiceProvider.getNetworkStack()
    }

}
