/*
 * Contract for supplying account quota as a reactive stream.
 */
package com.gallavio.cloudstatus

import com.gallavio.media.model.AccountQuota

import io.reactivex.rxjava3.core.Observable

interface AccountQuotaSource {
    fun getAccountQuota(): Observable<AccountQuota>
}
