package com.gallavio.profile.model

import fj.c_2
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
    @c_2("active")
    val active: Boolean,
    @c_2("birthday")
    val birthday: String,
    @c_2("creationdate")
    val creationdate: String,
    @c_2("firstname")
    val firstname: String,
    @c_2("lastname")
    val lastname: String,
    @c_2("mailinglist")
    val mailinglist: Boolean,
    @c_2("male")
    val male: Boolean,
    @c_2("photo")
    val photo: Boolean,
    @c_2("timezone")
    val timezone: String,
    @c_2("useremail")
    val useremail: String?,
    @c_2("userid")
    val userid: String,
    @c_2("emails")
    val emails: List<Email>?,
    @c_2("acceptedtermsandconditions")
    val acceptedtermsandconditions: Boolean
): Serializable {
}
