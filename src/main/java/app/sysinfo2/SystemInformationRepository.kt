/*
 * Contract for obtaining SystemInformation. get may refresh from remote, findCached answers
 * synchronously from the cache, and getFromCache reads the cache asynchronously.
 */
package app.sysinfo2

import java.util.Optional
import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.rxjava3.core.Single

interface SystemInformationRepository {

    fun get(
        forceRefresh: Boolean = false,
        customServerUrl: String? = null,
    ): Single<SystemInformation>

    fun saveSystemInformation(systemInformation: SystemInformation)

    fun findCached(): Optional<SystemInformation>

    fun getFromCache(): Single<SystemInformation>

}
