/*
 * Declares checking and recording acceptance of terms and conditions, plus reset.
 */
package terms

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface TermsRepository {

    fun isAccepted(): Single<Boolean>

    fun acceptTermsAndConditions(): Completable

    fun reset()
}
