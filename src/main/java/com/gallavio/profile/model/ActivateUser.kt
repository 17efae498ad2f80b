package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Annotation keys are lowercase, unlike the camel-case property activationCode.
 */
data class ActivateUser(
    @c_2("username")
    val username: String,
    @c_2("activationcode")
    val activationCode: String
) : Serializable
