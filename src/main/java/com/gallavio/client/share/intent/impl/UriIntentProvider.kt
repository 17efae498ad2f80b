package com.gallavio.client.share.intent.impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.share.ShareIntents
import io.reactivex.rxjava3.core.Single

/**
 * Shares one local file by its uri, typed by the content resolver (a picture when it can't tell).
 */
class UriIntentProvider(private val uri: Uri, private val context: Context) : ShareIntentProvider {

    override fun getIntent(): Single<ShareIntents> = Single.fromCallable {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = context.contentResolver.getType(uri) ?: "image/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ShareIntents(intent)
    }

    companion object {
        fun create(uri: Uri, context: Context): UriIntentProvider = UriIntentProvider(uri, context)
    }
}
