package com.gallavio.client.share.intent.impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.share.ShareIntents
import io.reactivex.rxjava3.core.Single

/**
 * Shares one content uri, typed by what the content resolver says of it.
 */
class UriIntentProvider(private val uri: Uri, private val context: Context) : ShareIntentProvider {

    override fun getIntent(): Single<ShareIntents> = Single.fromCallable {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = context.contentResolver.getType(uri) ?: "*/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ShareIntents(intent)
    }

    companion object {
        fun create(uri: Uri, context: Context): UriIntentProvider = UriIntentProvider(uri, context)
    }
}
