/*
 * Builds the system-information API through an authenticated service creator and returns its
 * request as a Single. A non-null URL selects the creator overload that takes a server URL; null
 * uses its default. subscribeOn makes the request run on the RxJava IO scheduler when it is
 * subscribed to.
 */
package app.sysinfo

import app.http.ServiceCreator

import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.systeminformation.sapi.SystemInformationSapi

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class SystemInformationServiceImpl(private val authenticatedRestProvider: ServiceCreator) :
    SystemInformationService {
    override fun fetchSystemInformation(customServerUrl: String?): Single<SystemInformation> {
        return (if (customServerUrl != null) {
            authenticatedRestProvider.createService(
                SystemInformationSapi::class.java,
                customServerUrl
            )
        } else {
            authenticatedRestProvider.createService(
                SystemInformationSapi::class.java
            )
        })
            .getSystemInformation()
            .subscribeOn(Schedulers.io())
    }
}
