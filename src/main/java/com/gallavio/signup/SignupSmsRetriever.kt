/*
 * Listens for a verification SMS through the Play services SMS Retriever API on behalf of an
 * activity. startListening drops any earlier receiver, starts the retriever client, and registers
 * a broadcast receiver whose callback gets the message text on success. Timeouts and other
 * statuses are only logged. The single active receiver is kept in smsReceiver and is registered on
 * the activity, so the caller must call stopListening to unregister it.
 */
package com.gallavio.signup

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.gallavio.util.AppLogger
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SignupSmsRetriever(private val activity: Activity) {

    private fun registerSmsReceiver(smsCallback: (String) -> Unit): SmsBroadcastReceiver {
        return SmsBroadcastReceiver(smsCallback).also { smsBroadcastReceiver ->
            val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // Android 13 (TIRAMISU) added the export flag for runtime receivers, so the flagged
            // overload is only called from that level and older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(
                    smsBroadcastReceiver,
                    intentFilter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                activity.registerReceiver(smsBroadcastReceiver, intentFilter)
            }
        }
    }

    private fun startSmsRetrieverClient() {
        // startSmsRetriever returns a Task whose outcome is only logged, and startListening
        // registers the receiver whether or not the client started.
        val task = SmsRetriever.getClient(activity.applicationContext).startSmsRetriever()
        task.addOnSuccessListener { onStartSuccess() }
        task.addOnFailureListener { onStartFailure(it) }
    }

    private fun onStartSuccess() {
        AppLogger.info(TAG, { getStartSuccessMessage() })
    }

    private fun getStartSuccessMessage(): String {
        return "SmsRetriever client successfully started"
    }

    private fun onStartFailure(exception: Exception) {
        AppLogger.errorWithCause(TAG, { getStartFailureMessage() }, exception)
    }

    private fun getStartFailureMessage(): String {
        return "Failed to start SmsRetriever client"
    }

    fun startListening(smsCallback: (String) -> Unit) {
        // Called first so that calling startListening twice never leaves an earlier receiver
        // registered alongside the new one.
        stopListening()
        startSmsRetrieverClient()
        smsReceiver = registerSmsReceiver(smsCallback)
    }

    fun stopListening() {
        // Calling this before startListening, or twice, does nothing. Clearing the field prevents
        // a second unregisterReceiver call, which would throw IllegalArgumentException.
        smsReceiver?.let {
            activity.unregisterReceiver(it)
            smsReceiver = null
        }
    }

    /**
     * Receiver currently registered with the activity, or null when not listening.
     */
    private var smsReceiver: SmsBroadcastReceiver? = null

    /**
     * Handles only broadcasts with the SMS retrieved action, and any other intent is ignored.
     */
    private class SmsBroadcastReceiver(private val smsCallback: (String) -> Unit) :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                // If the status extra is missing, the whole broadcast is a silent no-op.
                val smsRetrieverStatus = intent.getParcelableExtra<Status>(SmsRetriever.EXTRA_STATUS)
                smsRetrieverStatus?.let {
                    when (it.statusCode) {
                        CommonStatusCodes.SUCCESS -> {
                            AppLogger.info(TAG, { receivedLogMessage() })
                            val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                            // The callback receives the whole SMS body, not just a code, and a
                            // null body is dropped without calling it.
                            message?.let(smsCallback)
                        }

                        // TIMEOUT arrives when no matching SMS came within the retriever's wait
                        // window. It is only logged and the callback is not called.
                        CommonStatusCodes.TIMEOUT -> {
                            AppLogger.info(TAG, { timeoutLogMessage() })
                        }

                        else -> {
                            AppLogger.info(TAG, { unhandledStatusLogMessage(it.statusCode) })
                        }
                    }
                }
            }
        }

        private fun receivedLogMessage() = "SMS validation received"

        private fun timeoutLogMessage() = "SMS receiver timeout"

        private fun unhandledStatusLogMessage(statusCode: Int) = "Unhandled status code: $statusCode"
    }

    companion object {
        private const val TAG = "SignupSmsRetriever"
    }
}
