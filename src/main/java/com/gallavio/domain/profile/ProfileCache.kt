/*
 * Contract for a holder of one ProfileData, read and replaced through model.
 */
package com.gallavio.domain.profile

interface ProfileCache {
    var model: ProfileData
}
