package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper

import fj.c_2

import java.io.Serializable

/**
 * error defaults to null, so an instance may carry no error details.
 */
data class RemoteBinaryLengthError(
    @c_2("error")
    val error: ErrorWrapper? = null
) : Serializable
