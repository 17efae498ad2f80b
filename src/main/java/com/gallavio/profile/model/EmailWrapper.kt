/*
 * Nests a full Email, status included, under the JSON key "email".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmailWrapper(
    @SerializedName("email")
    val email: Email
): Serializable {
}
