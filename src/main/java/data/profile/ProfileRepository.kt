/*
 * Declares profile reads and one write. The reads return the user profile, roles, requested
 * properties and profile fields. The write is a device token update that completes without a
 * value.
 */
package data.profile

import com.gallavio.profile.model.Field
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UserProfile
import com.gallavio.profile.model.UserRole
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface ProfileRepository {

    fun getUserProfile(): Single<UserProfile>

    fun getRoles(): Single<List<UserRole>>

    fun getProperties(properties: List<String>): Single<PropertiesWrapper>

    fun listProfileFields(): Single<List<Field>>

    fun updateDeviceToken(deviceId: String, token: String): Completable
}
