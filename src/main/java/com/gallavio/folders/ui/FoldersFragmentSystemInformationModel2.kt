/*
 * A supplier that returns the controller singleton's current system information, which may be
 * null.
 */
package com.gallavio.folders.ui

import com.gallavio.client.controller.Controller
import com.gallavio.systeminformation.model.SystemInformation

internal object FoldersFragmentSystemInformationModel2 : () -> SystemInformation? {
    override fun invoke(): SystemInformation? = Controller.getInstance().systemInformation
}
