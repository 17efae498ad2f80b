package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * available attributes:
 * - active : boolean
 * - firstname : string
 * - lastname : string
 * - birthday : string
 * - male : boolean
 * - photo : boolean
 * - userid : string
 * - creationdate : string
 * - timezone : string
 * - useremail : string
 * - emails : [] Email array
 * - mailinglist: boolean
 * - acceptedtermsandconditions: boolean
 */
data class GenericProfileInfo(
    @SerializedName("active")
    val active: Boolean,
    @SerializedName("birthday")
    val birthday: String,
    @SerializedName("creationdate")
    val creationdate: String,
    @SerializedName("firstname")
    val firstname: String,
    @SerializedName("lastname")
    val lastname: String,
    @SerializedName("mailinglist")
    val mailinglist: Boolean,
    @SerializedName("male")
    val male: Boolean,
    @SerializedName("photo")
    val photo: Boolean,
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("useremail")
    val useremail: String?,
    @SerializedName("userid")
    val userid: String,
    @SerializedName("emails")
    val emails: List<Email>?,
    @SerializedName("acceptedtermsandconditions")
    val acceptedtermsandconditions: Boolean
): Serializable {
}
