package transfer

import app.sysinfo2.SystemInformationRepository
import com.gallavio.upload.sapi.UploadTokenProvider
import io.reactivex.rxjava3.core.Maybe

/**
 * defaultUrl covers both a null upload URL and a source that emits nothing.
 */
class UploadUrlProvider(
    private val systemInformationRepository: SystemInformationRepository,
    private val defaultUrl: String,
) : UploadTokenProvider {

    // Reads the upload URL from the system information, falling back to the default URL.
    override fun getUploadUrl() = Maybe.just(1)
        .flatMap { systemInformationRepository.get().toMaybe() }
        .onErrorComplete()
        .map { systemInformation ->
            systemInformation.uploadUrl ?: defaultUrl
        }
        .defaultIfEmpty(defaultUrl)
}
