/*
 * Declares operations that add or remove items, given by Long ids, as Completables.
 */
package family

import io.reactivex.rxjava3.core.Completable

interface FamilyRepository {
    fun removeFromFamily(items: List<Long>): Completable
    fun postToFamily(items: List<Long>): Completable
}
