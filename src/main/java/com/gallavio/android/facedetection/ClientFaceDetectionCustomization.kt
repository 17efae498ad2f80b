/*
 * Decides whether client-side face detection is on by combining a server capability, a
 * remote-config boolean and the faceRecognitionEnabled flag of system information. isEnabled
 * checks them in that order and stops at the first false. Each source is a lazy property, so its
 * Single is built once per instance and the remote config is read at most once.
 */
package com.gallavio.android.facedetection

import com.gallavio.client.controller.ServerCaps
import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import facedetection.FaceDetectionCustomization
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import app.sysinfo2.SystemInformationRepository

class ClientFaceDetectionCustomization(
    private val systemInformationRepository: SystemInformationRepository,
    private val remoteConfigDefault: RemoteConfigDefaults,
    private val remoteConfig: RemoteConfig
) : FaceDetectionCustomization {
    /**
     * True only if the capabilities parsed from system information support CLIENT_FACE_DETECTION;
     * an error from the system-information Single passes straight through to the subscriber of
     * isEnabled.
     */
    private val isEnabledFromServerCaps: Single<Boolean> by lazy {
        systemInformation
            .map { ServerCaps.fromSystemInfo(it) }
            .map { it.isSupported(ServerCaps.Feature.CLIENT_FACE_DETECTION) }
    }
    private val isEnabledFromSystemInformation: Single<Boolean> by lazy {
        systemInformation
            .map { it.faceRecognitionEnabled ?: false }
            .map {
                if (it) {
                    Logger.info("ClientFaceDetectionCustomization") { "Face recognition enabled from system information" }
                } else {
                    Logger.info("ClientFaceDetectionCustomization") { "Face recognition disabled from system information" }
                }
                // This map only logs and returns the flag unchanged.
                it
            }
    }

    private val systemInformation: Single<SystemInformation> by lazy {
        systemInformationRepository.get(false)
    }

    /**
     * Being lazy, the first result is kept for the life of this instance and not read again, even
     * when it is the fallback after a failed read.
     */
    private val isEnabledFromRemoteConfig by lazy {
        // Falls back to the default value when the remote configuration cannot be read
        val enabled = try {
            remoteConfig.getBoolean(RemoteConfigKey.AndroidClientFaceDetectionEnabled.key)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            Logger.error("ClientFaceDetectionCustomization", { "Failed to read remote configuration" }, t)
            remoteConfigDefault.isAndroidClientFaceDetectionEnabled()
        }

        enabled.also {
            if (it) {
                Logger.info("ClientFaceDetectionCustomization") { "Client face detection enabled from remote config" }
            } else {
                Logger.info("ClientFaceDetectionCustomization") { "Client face detection disabled from remote config" }
            }
        }
    }

    override fun isEnabled(): Single<Boolean> = isEnabledFromServerCaps
        .map { systemInfo -> systemInfo && isEnabledFromRemoteConfig }
        .flatMap { systemInfo -> if (systemInfo) isEnabledFromSystemInformation else Single.just(false) }
        .subscribeOn(Schedulers.io())

    companion object
}
