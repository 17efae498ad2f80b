package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Holds a single Profile under one key, and that profile is never null.
 */
data class ProfileFieldsWrapper(
    @c_2("profile")
    val profile: Profile
) : Serializable
