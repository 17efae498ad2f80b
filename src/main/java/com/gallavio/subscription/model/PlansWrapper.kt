package com.gallavio.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The subscription plans offered to the user.
 */
data class PlansWrapper(
    @SerializedName("plans")
    val plans: List<Plan>
) : Serializable
