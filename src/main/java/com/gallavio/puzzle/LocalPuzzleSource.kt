/*
 * Serves a puzzle whose image is a file on the device: the bitmap is decoded from that path, and
 * the share intent streams the file through a content URI. The media set key comes from the
 * constructor or is fetched by guid, then kept in the mutable field for later calls.
 */
package com.gallavio.puzzle

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.gallavio.client.controller.Controller
import com.gallavio.client.storage.Record

import io.reactivex.rxjava3.core.Maybe

import java.io.File

internal class LocalPuzzleSource(
    private val localPath: String,
    private val guid: String?,
    private val mediaSetProvider: PuzzleMediaSource,
    private val tuple: Record?,
    private var mediaSetKey: String?
) : PuzzleSource {

    // Fetches the media set key for the guid and caches it; empty when there is no guid
    private fun fetchMediaSetKey(): Maybe<String> =
        guid?.let { guid ->
            mediaSetProvider.fetchLinkKey(guid)
                .doOnSuccess { key ->
                    mediaSetKey = key
                }
                .toMaybe()
        } ?: Maybe.empty()

    /**
     * Until a fetch succeeds, each call starts a new fetch.
     */
    override fun observeMediaSetKey(): Maybe<String> = mediaSetKey?.let { Maybe.just(it) } ?: fetchMediaSetKey()


    override fun createShareIntent(): Intent {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // If no content URI comes back, the intent is sent without EXTRA_STREAM.
            Controller.getInstance().messageHelper.getContentUri(File(localPath))
                ?.let { putExtra(Intent.EXTRA_STREAM, it) }
            type = "image/*"
        }
        return sendIntent
    }

    override fun getTuple(): Record? = tuple

    /**
     * Decodes the file again on every call and returns null when it cannot be decoded.
     */
    override fun getBitmap(): Bitmap? = BitmapFactory.decodeFile(localPath)
}
