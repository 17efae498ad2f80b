package secureshare

import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.dal.PremiumFeatureHookStatusProvider
import com.gallavio.dal.userfeature.UserFeature
import io.reactivex.rxjava3.core.Observable

/**
 * Whether sharing a folder through a secure link (password, expiration) is offered: the premium
 * hook status of the secure links feature.
 */
class SecureShareFolderFeatureCompat(
    private val hookStatusProvider: PremiumFeatureHookStatusProvider
) {
    fun observeHookStatus(): Observable<PremiumFeatureHookStatus> =
        hookStatusProvider.getPremiumFeatureHookStatus(UserFeature.SECURELINKS)
}
