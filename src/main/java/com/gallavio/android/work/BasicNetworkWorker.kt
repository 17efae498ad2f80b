/*
 * Gives network workers a common base that fetches the app-wide controller and builds a
 * SapiHandler from its configuration, each only when a subclass first reads it, then reused for
 * that worker instance.
 */
package com.gallavio.android.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.sapisync.sapi.SapiHandler

abstract class BasicNetworkWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    protected val controller: Controller by lazy {
        AppInitializer.getInstance().controller
    }

    protected val sapiHandler: SapiHandler by lazy {
        SapiHandler(controller.configuration, controller.configuration.buildSyncConfig())
    }
}
