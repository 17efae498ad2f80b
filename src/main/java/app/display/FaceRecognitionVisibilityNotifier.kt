package app.display

import app.feature.FeatureRepository
import analytics.Analytics2
import app.sysinfo2.SystemInformationRepository
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.systeminformation.model.SystemInformation

/**
 * Observes the `FACERECOGNITION` user-feature and
 * emits the `FACE_RECOGNITION_VISIBILITY_FOR_USER` analytic based on:
 *  • status of the user feature
 *  • remote-config gate (`FaceRecognitionEnabled`)
 *  • `faceRecognitionEnabled` flag inside [SystemInformation]
 */
class FaceRecognitionVisibilityNotifier(
    userFeatureRepository: FeatureRepository,
    systemInformationRepository: SystemInformationRepository,
    remoteConfig: RemoteConfig,
    monitor: Analytics2,
) : FeatureVisibilityNotifier(
    userFeatureRepository,
    systemInformationRepository,
    remoteConfig,
    monitor
) {

    /**
     * Return types are inferred and match the abstract declarations in the base class.
     */
    override fun getAppInfoKey() =
        AppInfoKey.FACE_RECOGNITION_VISIBILITY_FOR_USER

    /**
     * Status changes of FACERECOGNITION drive every emission.
     */
    override fun getUserFeature() =
        UserFeature.FACERECOGNITION

    /**
     * For an ACTIVATABLE feature, this key being false hides it only when faceRecognitionEnabled
     * is true.
     */
    override fun getRemoteConfigKey() =
        RemoteConfigKey.FaceRecognitionEnabled

    /** Maps `SystemInformation.getFaceRecognitionEnabled()` to the “remote flag”. */
    override fun readSystemInformationFlag(systemInformation: SystemInformation): Boolean? =
        systemInformation.faceRecognitionEnabled
}
