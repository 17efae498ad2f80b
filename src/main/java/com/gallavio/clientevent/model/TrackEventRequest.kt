/*
 * Request body carrying one event name, which Gson serializes under the key event_name.
 */
package com.gallavio.clientevent.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TrackEventRequest(
    @SerializedName("event_name")
    val eventName: String
) : Serializable
