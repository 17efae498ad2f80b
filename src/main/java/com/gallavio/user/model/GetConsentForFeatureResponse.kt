package com.gallavio.user.model

import fj.c_2

import java.io.Serializable

/**
 * Unlike the fields of ConsentData, consent is declared non-null, so callers read it without a
 * null check.
 */
class GetConsentForFeatureResponse(
    @c_2("consent")
    val consent: ConsentData
) : Serializable
