/*
 * Copies system information, stored as JSON in the configuration under SYSTEM_INFORMATION_JSON,
 * into the repository, and saves it only when the parser returns a non-null result. A missing
 * value falls back to an empty JSON object. Any error thrown while parsing or saving is swallowed,
 * so needsUpgrade always returns true. The no-argument constructor takes both dependencies from
 * the Controller singleton.
 */
package com.gallavio.client.upgrade.easy

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.json.JsonParserImpl
import com.gallavio.systeminformation.model.SystemInformation
import app.sysinfo2.SystemInformationRepository

class SystemInformationUpgrader(
    private val configuration: Configuration,
    private val systemInformationRepository: SystemInformationRepository
) :
    Upgrader {

    constructor() : this(
        configuration = Controller.getInstance().configuration,
        systemInformationRepository = Controller.getInstance().accountInfo
    )

    override fun needsUpgrade(): Boolean {
        try {
            val parser = JsonParserImpl.create()
            val systemInformationJson =
                configuration.getStringValue("SYSTEM_INFORMATION_JSON", "{}")

            parser.fromJson(systemInformationJson, SystemInformation::class.java)?.run {
                systemInformationRepository.saveSystemInformation(this)
            }


        } catch (_: Throwable) {
        }

        return true
    }
}
