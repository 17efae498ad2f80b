/*
 * Converts a UserProfile into a new ProfileData. It copies the generic identity fields and the
 * creation date, picks one email address and turns each phone into a ProfileModelPhone holding
 * string values.
 */
package com.gallavio.domain.profile

import com.gallavio.client.controller.ProfileProperty
import com.gallavio.profile.model.Email
import com.gallavio.profile.model.UserProfile

class ProfileMapper {


    companion object {

        /**
         * Returns the first email marked principal, or null when none is.
         */
        private fun findPrincipalEmail(emails: List<Email>): Email? {
            return emails.find { it.principal }
        }


        @JvmStatic
        fun convert(userProfile: UserProfile): ProfileData {
            val profileData = ProfileData()
            val generic = userProfile.generic
            profileData.setProperty(ProfileProperty.Property.USERID, generic.userid)
            profileData.setProperty(ProfileProperty.Property.FIRSTNAME, generic.firstname)
            profileData.setProperty(ProfileProperty.Property.LASTNAME, generic.lastname)

            // EMAIL stays unset when useremail is null and the emails list is null or empty.
            val useremail = generic.useremail
            if (useremail != null) {
                profileData.setProperty(ProfileProperty.Property.EMAIL, useremail)
            }

            // A non-empty list overrides useremail: with emails [a, b(principal)] EMAIL becomes
            // b's address, and with no principal it becomes a's.
            val emails = generic.emails
            if (emails != null && emails.isNotEmpty()) {
                profileData.setProperty(ProfileProperty.Property.EMAIL, (findPrincipalEmail(emails) ?: emails[0]).address)
            }

            profileData.setCreationDate(generic.creationdate)

            val phones = userProfile.phones
            // Every phone field except the number and country code goes through toString; a null
            // phones list leaves the array null.
            val phonesArray = phones?.map {
                ProfileModelPhone(
                    it.phonenumber,
                    it.deviceid.toString(),
                    it.modelid.toString(),
                    it.carrierid.toString(),
                    it.countrya2,
                    it.active.toString(),
                    it.converttmz.toString()
                )
            }?.toTypedArray()
            profileData.emails = generic.emails
            profileData.phones = phonesArray
            return profileData
        }
    }
}
