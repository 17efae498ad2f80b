/*
 * Declares a contract that returns consent data for a given type string as a Single.
 */
package consent

import com.gallavio.user.model.ConsentData

import io.reactivex.rxjava3.core.Single

interface ConsentSource {

    fun getConsent(type: String): Single<ConsentData>
}
