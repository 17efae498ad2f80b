package com.gallavio.clientevent.model

import fj.c_2

import java.io.Serializable

/**
 * Request body for the track call, holding only the event name.
 */
data class TrackEventRequest(
    @c_2("event_name")
    val eventName: String
) : Serializable
