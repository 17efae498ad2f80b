/*
 * Declares handling of uploaded-content validation for one record, plus cancellation.
 */
package com.gallavio.transfer.upload

import com.gallavio.client.storage.Record
import app.plugins.SyncSource

interface ContentValidationHandler {
    fun handle(item: Record, refreshablePlugin: SyncSource)
    fun cancel()
}
