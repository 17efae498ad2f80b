/*
 * Models one email address with its validation status and whether it is the principal address,
 * mapped to JSON by Gson.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Email(
    @SerializedName("address")
    val address: String,
    @SerializedName("status")
    val status: Status,
    @SerializedName("principal")
    val principal: Boolean
): Serializable {
    enum class Status : Serializable {
        @SerializedName("valid")
        VALID,
        @SerializedName("invalid")
        INVALID,
        @SerializedName("validating")
        VALIDATING,
        /**
         * Gson reads and writes this constant as the text "not yet validated", spaces included.
         */
        @SerializedName("not yet validated")
        NOT_YET_VALIDATED
    }
}
