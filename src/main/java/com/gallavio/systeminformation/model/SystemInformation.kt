/*
 * Gson model of the server's system information: feature flags, limits, login and media details.
 * Numeric settings arrive as strings and stay private. Accessor methods parse them on each call
 * and return -1 when a value is absent or not a number. sapiVersion trims any suffix from the
 * first hyphen onward.
 */
package com.gallavio.systeminformation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.concurrent.TimeUnit

class SystemInformation : Serializable {

    @SerializedName("client-tagging.enabled")
    var syveBexEnabled: Boolean? = null

    @SerializedName("logininfo")
    var loginInfo: LoginInfo = LoginInfo()

    /**
     * The raw, unprocessed version of the sapi.
     *
     * ⚠️ **Warning:** Do not use this property directly to check SAPI version support in the app.
     * Use [sapiVersion] instead to ensure the version is handled correctly.
     */
    @SerializedName("sapiversion")
    private var rawSapiVersion: String? = null

    @SerializedName("sp.syncportal.signup.validation")
    var signupValidationMode: String? = null

    @SerializedName("folders.move-updates-limit")
    private var foldersMoveUpdatesLimit: String? = null

    @SerializedName("folders.softdelete-updates-limit")
    private var foldersSoftDeleteUpdatesLimit: String? = null

    @SerializedName("sapi.upload.max-size-in-mb")
    private var uploadMaxFileSizeInMb: String? = null

    @SerializedName("sapi.upload.endpoint")
    var uploadUrl: String? = null

    @SerializedName("mediainfo")
    var mediaInfo: MediaInfo? = null

    @SerializedName("email-mandatory-for-sapi-and-syncml.enabled")
    private var mandatoryEmail: String? = null

    @SerializedName("unique-country-code")
    var singleCountryCode: String? = null

    @SerializedName("trash.cleanup.items-expire-time-in-minutes")
    private var trashExpireTimeInMinutes: String? = null

    @SerializedName("subscription.disable-upgrade.plan-names")
    private var disableUpgradePlans: String? = null

    @SerializedName("features")
    var features: List<String> = emptyList()

    @SerializedName("face-recognition.enable")
    var faceRecognitionEnabled: Boolean? = null

    val sapiVersion: String
        get() {
            // A null or empty raw value maps to SAPI_VERSION_UNKNOWN; otherwise everything from
            // the first hyphen is dropped, so "2.3-rc1" gives "2.3" and "2.3" stays unchanged.
            return if (rawSapiVersion.isNullOrEmpty()) {
                SAPI_VERSION_UNKNOWN
            } else {
                val index = rawSapiVersion!!.indexOf("-")
                if (index >= 0) {
                    rawSapiVersion!!.substring(0, index)
                } else {
                    rawSapiVersion!!
                }
            }
        }

    /**
     * A missing key or text that is not a valid Long gives -1; for example "30d" fails toLong.
     */
    private fun getTrashExpireTimeInMinutes(): Long = try {
        trashExpireTimeInMinutes?.toLong() ?: -1L
    } catch (t: Throwable) {
        -1L
    }

    /**
     * Integer division truncates toward zero: 2880 minutes gives 2 days, 1439 gives 0, and the -1
     * fallback also becomes 0.
     */
    val trashExpireTimeInDays: Long
        get() = TimeUnit.MINUTES.toDays(getTrashExpireTimeInMinutes())

    /**
     * Splits on commas without trimming, so "basic, pro" gives "basic" and " pro"; a missing key
     * yields an empty list.
     */
    val disabledUpgradePlans: List<String>
        get() = disableUpgradePlans?.split(',') ?: emptyList()

    /**
     * This getter and the next two re-parse their strings on every call and share the -1 fallback
     * for absent or non-numeric values.
     */
    fun getFoldersMoveUpdatesLimit(): Long = try {
        foldersMoveUpdatesLimit?.toLong() ?: -1L
    } catch (t: Throwable) {
        -1L
    }

    fun getFoldersSoftDeleteUpdatesLimit(): Long = try {
        foldersSoftDeleteUpdatesLimit?.toLong() ?: -1L
    } catch (t: Throwable) {
        -1L
    }


    fun getUploadMaxFileSizeInMb(): Long = try {
        uploadMaxFileSizeInMb?.toLong() ?: -1L
    } catch (t: Throwable) {
        -1L
    }

    /**
     * String.toBoolean accepts only "true", ignoring case; any other text or a missing key gives
     * false.
     */
    fun isMandatoryEmail(): Boolean = mandatoryEmail?.toBoolean() ?: false

    /**
     * True for any non-empty value, whatever its content.
     */
    fun isSingleCountryCode(): Boolean = singleCountryCode?.isNotEmpty() == true

    companion object {
        const val SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN"
    }
}
