package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

data class Email(
    @c_2("address")
    val address: String,
    @c_2("status")
    val status: Status,
    @c_2("principal")
    val principal: Boolean
): Serializable {
    enum class Status : Serializable {
        @c_2("valid")
        VALID,
        @c_2("invalid")
        INVALID,
        @c_2("validating")
        VALIDATING,
        /**
         * This key contains spaces, so it differs from the constant's name NOT_YET_VALIDATED.
         */
        @c_2("not yet validated")
        NOT_YET_VALIDATED
    }
}
