/*
 * Fetches system information asynchronously, optionally from a server URL given by the caller.
 */
package app.sysinfo

import com.gallavio.systeminformation.model.SystemInformation

import io.reactivex.rxjava3.core.Single

interface SystemInformationService {
    fun fetchSystemInformation(customServerUrl: String?): Single<SystemInformation>
}
