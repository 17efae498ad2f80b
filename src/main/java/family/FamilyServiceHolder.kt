/*
 * Holds one global FamilySapi that FamilyRepositoryImpl sets; reading it before that throws
 * UninitializedPropertyAccessException.
 */
package family

import com.gallavio.family.sapi.FamilySapi

object FamilyServiceHolder {
    @JvmStatic
    lateinit var familyService: FamilySapi
}
